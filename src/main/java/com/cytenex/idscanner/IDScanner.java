/*
 * A Cordova plugin turns barcode text into driver's license fields with the DLParser library. Its
 * "parse" action sets up the parser with a key on first use, then parses the text as UTF-8 bytes.
 * It rejects results with no first or last name and cuts the postal code to five characters. Every
 * declared field of the result is then copied into JSON by reflection. Any failure is reported
 * through the error callback, and success is sent only when a JSON object was built.
 */
package com.cytenex.idscanner;

import android.app.Activity;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;

import net.wellenix.android.dlparser.DLParser;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IDScanner extends CordovaPlugin
{
    // Certificate key for the DLParser library
    private static final String PARSE_KEY = "YOUR_PARSE_KEY";
    private static final String TAG = IDScanner.class.getName();

    /**
     * Replaced on every execute call so parseResult can report errors to the current caller.
     */
    private CallbackContext callbackContext;

    // parser, created on first use
    private DLParser parser = null;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        this.callbackContext = callbackContext;
        if("parse".equals(action)) {
            JSONObject result = this.parseResult((String) args.get(0));
            // A null result means parseResult has already sent the error, so only success is sent
            // here; true is still returned because the call was answered.
            if (result != null) {
                callbackContext.success(result);
            }
            return true;
        }

        return false;
    }

    /**
     * Parses barcode data into a JSON object; errors are reported through the callback and null is returned.
     *
     * @param barcodeData barcode raw data
     */
    private JSONObject parseResult(String barcodeData) {
        // The parser is set up with the application context and key on the first parse call only.
        if (parser == null) {
            Activity activity = this.cordova.getActivity();
            parser = new DLParser();
            try {
                parser.setup(activity.getApplicationContext(), PARSE_KEY);
            } catch (DLParser.DLParserException e) {
                Log.e(TAG, e.getMessage(), e);
                callbackContext.error(e.toString());
                return null;
            }
        }
        DLParser.DLResult res;
        try {
            // "UTF8" is Java's alias for UTF-8; naming an encoding by string forces the checked
            // UnsupportedEncodingException below.
            res = parser.parse(barcodeData.getBytes("UTF8"));
        } catch (DLParser.DLParserException e) {
            Log.e(TAG, e.getMessage(), e);

            callbackContext.error(e.getMessage());
            return null;
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, e.getMessage(), e);

            callbackContext.error(e.getMessage());
            return null;
        }
        // A result whose first and last names are both null or blank counts as nothing parsed; for
        // example a firstName of " " with a null lastName is rejected.
        if ((res.firstName == null || res.firstName.trim().isEmpty()) && (res.lastName == null || res.lastName.trim().isEmpty())) {
            // Did not parse anything, probably not a DL
            Log.e(TAG, "Nothing was parsed");

            callbackContext.error("Did not parse any data");
            return null;
        }

        // keep only the first 5 characters of the postal code
        if (res.postalCode != null && res.postalCode.length() > 5) {
            // For example, "123456789" becomes "12345"; codes of five characters or fewer are kept
            // as they are.
            res.postalCode = res.postalCode.substring(0, 5);
        }

        // getDeclaredFields lists every field declared by DLResult, private ones included, but not
        // inherited ones; reading a field that is not accessible throws IllegalAccessException,
        // caught below.
        Field[] allFields = DLParser.DLResult.class.getDeclaredFields();

        try {
            JSONObject node = new JSONObject();

            for (final Field f : allFields) {
                if (f != null) {
                    Object o = f.get(res);

                    Log.d(TAG, f.getName() + " (" + o + ")");

                    // Null fields are skipped, so they are absent from the JSON instead of being
                    // JSON null.
                    if (o == null) {
                        continue;
                    }

                    // Only String and Integer values are copied; fields of any other type are left
                    // out.
                    if (o instanceof String) {
                        node.put(f.getName(), o);
                    } else if (o instanceof Integer) {
                        // try to pack value in boolean
                        Integer i = (Integer) o;
                        // An Integer field whose name starts with "is" maps 0 to false and 1 to
                        // true; any other value leaves b null, and putting null removes the key,
                        // so such a field holding 2 does not appear.
                        if (i != null && f.getName().startsWith("is")) {
                            Boolean b = null;
                            // convert to boolean
                            if (i == 0) {
                                b = false;
                            } else if (i == 1) {
                                b = true;
                            }
                            node.put(f.getName(), b);
                        } else {
                            // All other Integer fields are kept as plain numbers.
                            node.put(f.getName(), i);
                        }
                    }
                }
            }
            return node;

        } catch (JSONException e) {
            // A JSONException or an inaccessible field stops the conversion, and the exception's
            // text goes to the error callback.
            Log.e(TAG, e.getMessage(), e);
            callbackContext.error(e.toString());
            return null;
        } catch (IllegalAccessException e) {
            Log.e(TAG, e.getMessage(), e);
            callbackContext.error(e.toString());
            return null;
        }
    }
}
