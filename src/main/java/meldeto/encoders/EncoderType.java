/*
 * Roles an encoder can play; hardwareEncoderChanged switches on these.
 */
package meldeto.encoders;

enum EncoderType
{
    EncoderFocus,
    Value,
    Intensity
}
