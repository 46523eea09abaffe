package ads;

import sdk.SdkAdError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An ad error with a code, a message, a domain and an optional cause.
 */
public class AdError {


    /**
     * All fields are final, so instances cannot change once built.
     */
    private final int code;
    private final String message;
    private final String domain;
    private final AdError cause;


    /**
     * Constructor for AdError.
     *
     * @param code    The code for this error.
     * @param message The message for this error.
     * @param domain  The domain where this error occurred.
     * @param cause   The cause of this error.
     */
    public AdError(int code, String message, String domain, AdError cause) {
        this.code = code;
        this.message = message;
        this.domain = domain;
        this.cause = cause;
    }

    /**
     * Constructor for AdError that does not take cause of the error.
     *
     * @param code    The code for this error.
     * @param message The message for this error.
     * @param domain  The domain where this error occurred.
     */
    public AdError(int code, String message, String domain) {
        this(code, message, domain, null);
    }


    /**
     * Returns the code value.
     */
    public int getCode() {
        return code;
    }

    /**
     * Returns the domain where this error occurred.
     */
    public String getDomain() {
        return domain;
    }

    /**
     * Returns the message for this error.
     */
    public String getMessage() {
        return message;
    }

    /**
     * Converts this error and its direct cause (without further causes) to an SDK error.
     */
    public final SdkAdError toSdkError() {
        // Only one level of cause is converted; deeper causes are dropped and no native error is
        // attached.
        SdkAdError sdkCause = cause == null ? null
                : new SdkAdError(cause.code, cause.message, cause.domain,
                /* cause= */ null, /* nativeError= */ null);

        return new SdkAdError(code, message, domain, sdkCause, /* nativeError= */ null);
    }

    public JSONObject toJson() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("Code", code);
        obj.put("Message", message);
        obj.put("Domain", domain);
        // A missing cause is written as the string "null", not as JSON null.
        obj.put("Cause", (cause == null ? "null" : cause.toJson()));
        return obj;
    }

    @Override
    public String toString() {
        // Shown only if JSON building fails; otherwise the output is JSON indented by two spaces,
        // including the cause chain.
        String rslt = "Error forming toString output.";
        try {
            rslt = toJson().toString(2);
        } catch(JSONException err){}
        return rslt;
    }

}
