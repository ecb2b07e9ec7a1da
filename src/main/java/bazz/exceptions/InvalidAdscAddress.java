/*
 * Checked exception declared by I_Comm.SetAdscAddress; both messages describe an invalid TCP port.
 */
package bazz.exceptions;

public class InvalidAdscAddress extends Exception {
        public InvalidAdscAddress(){
            super("Tcp port is not valid.");
        }
        public InvalidAdscAddress(String custom){
            super("Tcp port invalid: " + custom);
        }
}
