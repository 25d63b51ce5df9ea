/*
 * Builds ErrorInfo values for communication failures. Each factory starts from newErrorBuilder,
 * which presets the COMMUNICATION domain. It then sets either a fixed code or the caller's code, a
 * message and, for some cases, string details, and wraps the builder in a new ErrorInfo.
 */
package es.zaltaren.sdk.internal;

import java.io.IOException;

public class ApiErrors {

    /**
     * Shared starting point for every factory below; callers only have to fill in the code,
     * message and details on the returned builder.
     */
    public static ErrorInfo.Builder newErrorBuilder() {
        ErrorInfo.Builder builder = new ErrorInfo.Builder();
        builder.domain = es.zaltaren.sdk.error.Error.Domain.COMMUNICATION;
        return builder;
    }

    public static ErrorInfo parseError(Exception e) {
        ErrorInfo.Builder builder = newErrorBuilder();
        builder.code = 4012;
        builder.message = "Server returned an unreadable JSON.";
        // The user-facing message stays fixed while the exception's own message is kept under
        // DETAILED_MESSAGE; a null message is passed to putString unchanged.
        String detailedMessage = e.getMessage();
        builder.details.putString("DETAILED_MESSAGE", detailedMessage);
        return new ErrorInfo(builder);
    }

    /**
     * The code and response message are copied unchanged, and METHOD and URL are recorded so the
     * failing request can be identified from the details.
     */
    public static ErrorInfo httpError(int code, String url, String method, String responseMessage) {
        ErrorInfo.Builder builder = newErrorBuilder();
        builder.code = code;
        builder.message = responseMessage;
        builder.details.putString("METHOD", method);
        builder.details.putString("URL", url);
        return new ErrorInfo(builder);
    }

    public static ErrorInfo connectionError() {
        ErrorInfo.Builder builder = newErrorBuilder();
        builder.code = 3001;
        builder.message = "Connection error. Check the Internet connection";
        return new ErrorInfo(builder);
    }

    public static ErrorInfo fromException(Exception e) {
        ErrorInfo.Builder builder = newErrorBuilder();
        builder.code = 1;
        builder.message = e.getMessage();
        return new ErrorInfo(builder);
    }

    public static ErrorInfo ioError(IOException e) {
        ErrorInfo.Builder builder = newErrorBuilder();
        builder.code = 0;
        builder.message = e.getMessage();
        return new ErrorInfo(builder);
    }
    
    public static ErrorInfo invalidCredentials(String json){
        ErrorInfo.Builder builder = newErrorBuilder();
        builder.code = 401;
        builder.message = "User credentials are invalid";
        // A null body is replaced by an empty string, so DETAILED_MESSAGE is always set to a
        // non-null value.
        if( json == null )
            json = "";
        builder.details.putString("DETAILED_MESSAGE", json);
        return new ErrorInfo(builder);
    }

}
