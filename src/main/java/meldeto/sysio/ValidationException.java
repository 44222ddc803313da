/*
 * Checked exception that keeps a cause, copies its message, and carries validation error strings
 * for callers.
 */
package meldeto.sysio;

public class ValidationException extends Exception {

    private final Iterable<String> validationErrors;
        
    public ValidationException(Throwable cause, Iterable<String> ValidationErrors) {
        super(cause.getMessage(), cause);
        validationErrors = ValidationErrors;
    }
    
    public Iterable<String> getValidationErrors() {
        return validationErrors;
    }
}
