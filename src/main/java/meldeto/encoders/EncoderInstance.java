/*
 * Pairs an encoder's role with its number, as produced by Mapping.
 */
package meldeto.encoders;

class EncoderInstance
{
    public final EncoderType Type;
    public final int Number;

    EncoderInstance (EncoderType Type, int number)
    {
        this.Type = Type;
        this.Number = number;
    }
}
