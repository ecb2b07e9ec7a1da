/*
 * Checked exception for an invalid argument; custom text gets an "Argument exception: " prefix.
 */
package bazz.exceptions;

public class ArgumentException extends Exception {
    public ArgumentException(){
        super("Argument is invalid in this context.");
    }
    public ArgumentException(String custom){
        super("Argument exception: " + custom);
    }
}
