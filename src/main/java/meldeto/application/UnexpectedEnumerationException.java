/*
 * Unchecked exception for an enum value that a switch does not handle; the message gives the value
 * followed by its enum's simple name in parentheses.
 */
package meldeto.application;

public class UnexpectedEnumerationException extends RuntimeException{
    public UnexpectedEnumerationException(Enum Value){
        super("Unknown enumeration value: "+Value +"("+Value.getClass().getSimpleName()+")");
    }
}
