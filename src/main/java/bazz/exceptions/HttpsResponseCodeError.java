/*
 * Checked exception thrown by HttpsPost.getResponseAsString when the status is not 200, carrying
 * text such as "CODE:404".
 */
package bazz.exceptions;

public class HttpsResponseCodeError
        extends Exception {

    public HttpsResponseCodeError() {
        super("Https Response Code is not 200.");
    }
    public HttpsResponseCodeError(String custom){
        super("Https Response Code is not 200: " + custom);
    }

}
