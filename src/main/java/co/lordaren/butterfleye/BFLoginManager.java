/*
 * Runs account operations against a REST API through a Volley request queue and reports each
 * outcome to a BFLoginCallback, which must be the Context given to the constructor. Login is a
 * two-step chain: a PUT to login yields a token kept in mToken, then fetchCamera reads the camera
 * list with that token and parseResponseToCameras turns it into BFCamera objects before
 * onLoginSuccess fires. Every request is tagged LOGIN so cancelAllRequest can drop them all and
 * detach the callback, which is why most listeners check it for null. Static helpers hash text and
 * validate email, password and token input.
 */
package co.lordaren.butterfleye;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class BFLoginManager {

    private RequestQueue mQueue;
    private BFLoginCallback mLoginCallback;
    /**
     * Every endpoint path is appended directly to this value, so it must already end with the path
     * separator.
     */
    private String ApiBaseUrl;
    /**
     * Starts empty and is set only by a login response; it is still empty afterwards when the
     * response carried no token, which leads to onLoginFail instead of the camera fetch.
     */
    private String mToken = "";
    /**
     * The platform's ANDROID_ID, sent in the login body and handed back through onLoginSuccess.
     */
    private String deviceId;

    @SuppressLint("HardwareIds")
    BFLoginManager(Context context) {
        // read device id
        deviceId = android.provider.Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        // initialize queue
        mQueue = Volley.newRequestQueue(context);
        // retrieve app base url
        SharedPreferences sharedPref = context.getSharedPreferences("app_url", Context.MODE_PRIVATE);
        // A URL saved under app_url in the private preferences wins; the api_base_url resource is
        // used only when none is stored.
        ApiBaseUrl = sharedPref.getString("app_url", context.getString(R.string.api_base_url));
        // set up callback
        try {
            // Only a Context that implements BFLoginCallback can build this manager; any other
            // Context ends construction with a ClassCastException naming it.
            mLoginCallback = (BFLoginCallback) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + "should implement BFLoginCallback");
        }
    }

    /**
     * The password is replaced by its SHA1 hex string, so the body carries 40 lowercase hex
     * characters. The os argument is sent under the ios_build key next to device_type android.
     */
    void login(final String email, String password, String os) {
        try {
            password = SHA1(password);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // build body parameters
        JSONObject params = new JSONObject();
        try {
            params.put("email", email);
            params.put("password", password);
            params.put("device_id", deviceId);
            params.put("device_type", "android");
            params.put("ios_build", os);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // build request url
        String url = ApiBaseUrl + "login";
        // send request and get token
        JsonObjectRequestEmptyResponse loginRequest = new JsonObjectRequestEmptyResponse(Request.Method.PUT, url,
                params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // optString returns an empty string for a missing key, so a successful
                    // response without a token falls into the failure branch below.
                    mToken = response.optString("token");
                    Log.v("BFLoginManager", "login successful");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // fetchCamera builds its URL from mToken, so it may only start once a token is
                // held; onLoginSuccess therefore fires only after both requests succeed.
                if (!mToken.equals(""))
                    fetchCamera();
                else {
                    Log.e("BFLoginManager", "Login failed");
                    mLoginCallback.onLoginFail();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // An error on this first step reports failure at once, and the camera fetch is
                // never started.
                mLoginCallback.onLoginFail();
                error.printStackTrace();
            }
        });
        // The shared LOGIN tag lets cancelAllRequest remove this and every other request from this
        // manager in one call.
        loginRequest.setTag("LOGIN");
        // A 10 000 ms timeout with one retry; Volley grows the timeout by the multiplier of 1, so
        // the retry waits 20 s and a stalled login can take about 30 s before the error listener
        // runs.
        loginRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1f));
        mQueue.add(loginRequest);
        Log.v("BFLoginManager", "Login request sent");
    }

    void signup(final String email, String password) {
        JSONObject params = new JSONObject();
        try {
            params.put("email", email);
            params.put("password", password);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String url = ApiBaseUrl + "signup";
        JsonObjectRequestEmptyResponse signupRequest = new JsonObjectRequestEmptyResponse(Request.Method.PUT, url,
                params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (mLoginCallback != null)
                    mLoginCallback.onSignupSuccess();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                if (mLoginCallback != null)
                    mLoginCallback.onSignupFail();
            }
        });
        signupRequest.setTag("LOGIN");
        // No retry policy is set here, so Volley's default applies, unlike login and fetchCamera.
        mQueue.add(signupRequest);
        Log.v("BFLoginManager", "Signup request sent");
    }

    /**
     * Second step of login, using the same retry policy as the first. The token is sent as a query
     * parameter. An error here also calls onLoginFail, so the caller sees one failure hook for
     * either step.
     */
    private void fetchCamera() {
        String url = ApiBaseUrl + "cameras?token=" + mToken;
        JsonArrayCustomRequest initCameraRequest = new JsonArrayCustomRequest(Request.Method.GET, url,
                null, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                Log.v("BFLoginManager", "Login response: \n" + response.toString());
                // Entries that fail to parse are dropped, so cameras may be shorter than the
                // response array, and an empty array still counts as a successful login.
                ArrayList<BFCamera> cameras = parseResponseToCameras(response);
                if (mLoginCallback != null)
                    mLoginCallback.onLoginSuccess(mToken, deviceId, cameras);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                if (mLoginCallback != null)
                    mLoginCallback.onLoginFail();
            }
        });
        initCameraRequest.setTag("LOGIN");
        initCameraRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1f));
        mQueue.add(initCameraRequest);
    }

    /**
     * Only the email goes in the body, and the outcome maps to onSendResetSuccess or
     * onSendResetFail.
     */
    void sendResetPasswordEmail(String email) {
        JSONObject params = new JSONObject();
        try {
            params.put("email", email);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = ApiBaseUrl + "send_reset_password_email";
        JsonObjectRequestEmptyResponse sendResetRequest = new JsonObjectRequestEmptyResponse(Request.Method.PUT, url,
                params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (mLoginCallback != null)
                    mLoginCallback.onSendResetSuccess();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                if (mLoginCallback != null)
                    mLoginCallback.onSendResetFail();
            }
        });
        sendResetRequest.setTag("LOGIN");
        mQueue.add(sendResetRequest);
    }

    /**
     * The token here is the reset code supplied by the caller, not mToken. It goes out as
     * password_reset_token with the new password as given.
     */
    void resetPasswordWithToken(String email, String password, String token) {
        Log.v("BFLoginManager", "Send reset password request, \nemail: " + email);
        JSONObject params = new JSONObject();
        try {
            params.put("email", email);
            params.put("new_password", password);
            params.put("password_reset_token", token);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = ApiBaseUrl + "reset_password";
        JsonObjectRequestEmptyResponse sendResetRequest = new JsonObjectRequestEmptyResponse(Request.Method.PUT, url,
                params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (mLoginCallback != null)
                    mLoginCallback.onResetSuccess();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (mLoginCallback != null)
                    mLoginCallback.onResetFail();
            }
        });
        sendResetRequest.setTag("LOGIN");
        mQueue.add(sendResetRequest);
    }

    /**
     * Takes the session token from the caller rather than mToken, so it does not depend on login
     * having run. Any successful response counts as success, and the body is not inspected.
     */
    void changePassword(String token, String password) {
        JSONObject params = new JSONObject();
        try {
            params.put("token", token);
            params.put("new_password", password);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = ApiBaseUrl + "change_password";
        JsonObjectRequestEmptyResponse sendResetRequest = new JsonObjectRequestEmptyResponse(Request.Method.PUT, url,
                params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (mLoginCallback != null)
                    mLoginCallback.onChangePasswordResultReceived(true);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                if (mLoginCallback != null)
                    mLoginCallback.onChangePasswordResultReceived(false);
            }
        });
        sendResetRequest.setTag("LOGIN");
        mQueue.add(sendResetRequest);
    }

    /**
     * Reports true on any successful response and false on any error, without reading the response
     * content.
     */
    void changeEmail(String token, String newEmail) {
        JSONObject params = new JSONObject();
        try {
            params.put("token", token);
            params.put("new_email", newEmail);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = ApiBaseUrl + "update_email";
        JsonObjectRequestEmptyResponse sendResetRequest = new JsonObjectRequestEmptyResponse(Request.Method.PUT,
                url, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (mLoginCallback != null)
                    mLoginCallback.onChangeEmailResultReceived(true);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                if (mLoginCallback != null)
                    mLoginCallback.onChangeEmailResultReceived(false);
            }
        });
        sendResetRequest.setTag("LOGIN");
        mQueue.add(sendResetRequest);
    }

    /**
     * The token and both new names go in one PUT, and the result comes back as a single boolean.
     */
    void changeName(String token, String firstName, String lastName) {
        JSONObject params = new JSONObject();
        try {
            params.put("token", token);
            params.put("new_first_name", firstName);
            params.put("new_last_name", lastName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = ApiBaseUrl + "update_name";
        JsonObjectRequestEmptyResponse sendResetRequest = new JsonObjectRequestEmptyResponse(Request.Method.PUT, url,
                params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (mLoginCallback != null)
                    mLoginCallback.onChangeNameResultReceived(true);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                if (mLoginCallback != null)
                    mLoginCallback.onChangeNameResultReceived(false);
            }
        });
        sendResetRequest.setTag("LOGIN");
        mQueue.add(sendResetRequest);
    }

    /**
     * After this the callback is null, so listeners that check it stay silent for any response
     * still arriving.
     */
    void cancelAllRequest() {
        if (mQueue != null) mQueue.cancelAll("LOGIN");
        mLoginCallback = null;
    }

    /**
     * Builds one BFCamera per array entry, keeping the array's order; an empty array gives an
     * empty list.
     */
    private ArrayList<BFCamera> parseResponseToCameras(JSONArray response) {
        ArrayList<BFCamera> cameras = new ArrayList<>();

        for (int i = 0; i < response.length(); i++) {
            try {
                // use sub json object to contruct bfcamera
                JSONObject currentEntry = response.getJSONObject(i);
                // name, id and fw_version are mandatory: getString throws when any is missing, and
                // the catch below drops only that entry.
                BFCamera camera = new BFCamera(
                        currentEntry.getString("name"),
                        currentEntry.getString("id"),
                        currentEntry.getString("fw_version"));
                // get status section
                JSONObject cameraStatus = currentEntry.optJSONObject("status");
                // The status object is optional; without it none of the setters below run.
                if (cameraStatus != null) {
                    camera.setOnlineStatus(cameraStatus.optBoolean("is_online"));
                    // A missing or non-numeric battery_level reads as 0.
                    camera.setBatteryLevel((float) cameraStatus.optDouble("battery_level", 0));
                    // updating field is for firmware upgrade time
                    camera.setLastUpdateTime(cameraStatus.optString("firmware_upgrade_start_time"));
                    // Privacy defaults to true when the key is absent, while is_online and
                    // geofencing_enabled default to false and coordinates to 0, 0.
                    camera.setPrivacy(cameraStatus.optBoolean("privacy_enabled", true));
                    camera.setGeofenceStatus(cameraStatus.optBoolean("geofencing_enabled"));
                    camera.setCoordinates(cameraStatus.optDouble("latitude", 0),
                            cameraStatus.optDouble("longitude", 0));
                } else
                    Log.v("BFLoginManager", "Camera status JSONObject not available");
                // add bfcamera to collection
                cameras.add(camera);
                Log.v("BFLoginManager", "Parsed camera: " + camera.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return cameras;
    }

    /**
     * Concatenates five string resources in the fixed order k05, k03, k01, k04, k02; changing this
     * order or any one resource changes the returned value.
     */
    static String getKey(Context context) {
        return context.getString(R.string.k05) + context.getString(R.string.k03)
                + context.getString(R.string.k01) +
                context.getString(R.string.k04) + context.getString(R.string.k02);
    }

    /**
     * Returns the SHA-1 digest as 40 lowercase hex characters. The text is encoded as ISO-8859-1,
     * so characters outside that charset are replaced before hashing.
     */
    static String SHA1(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest md;
        md = MessageDigest.getInstance("SHA-1");
        byte[] sha1hash;
        byte[] textBytes = text.getBytes("iso-8859-1");
        md.update(textBytes, 0, textBytes.length);
        sha1hash = md.digest();

        StringBuilder builder = new StringBuilder();
        for (byte b : sha1hash) {
            // The do-while runs exactly twice (twoHalf 0, then 1): high nibble first, then low.
            // Masking after >>> drops the sign bits from widening; e.g. byte 0xAB widens to
            // 0xFFFFFFAB, >>> 4 gives 0x0FFFFFFA, masked to 10, printed as a, then 0xB prints b.
            int halfByte = (b >>> 4) & 0x0F;
            int twoHalf = 0;
            do {
                // After masking, halfByte is always 0 to 15: 0–9 map to the digits and 10–15 to
                // a–f.
                builder.append(
                        (0 <= halfByte) && (halfByte <= 9) ? (char) ('0' + halfByte) : (char) ('a' +
                                (halfByte - 10)));
                halfByte = b & 0x0F;
            } while (twoHalf++ < 1);
        }

        return builder.toString();
    }

    /**
     * Hashes the UTF-8 bytes with SHA-256 and returns 64 lowercase hex characters, or null if the
     * algorithm or charset is unavailable.
     */
    static String SHA256(String plainText) {
        String toReturn = null;

        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(plainText.getBytes("UTF-8"));
            byte[] bytes = digest.digest();

            // bytes.length << 1 is 64, so the format is %064X. BigInteger(1, bytes) reads the
            // digest as positive, and zero padding keeps leading zero bytes; e.g. a digest
            // starting 0x00 0x1F still yields a string starting 001f.
            toReturn = String.format("%0" + (bytes.length << 1) + "X", new BigInteger(1, bytes));
            toReturn = toReturn.toLowerCase();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return toReturn;
    }

    static boolean isEmailValid(String email) {
        Pattern pattern;
        Matcher matcher;
        final String EMAIL_PATTERN = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$";
        pattern = Pattern.compile(EMAIL_PATTERN, Pattern.CASE_INSENSITIVE);
        matcher = pattern.matcher(email);
        return matcher.matches();
    }

    static boolean isPasswordValid(String password) {
        // matches() needs the whole string to be 8 to 30 characters, and the lookahead needs at
        // least one symbol from the class, where +-. is a range covering + , - and . itself.
        // abcdefg! passes, abcdefgh fails for lacking a symbol, and a! fails on length.
        final String PW_PATTERN = "((?=.*[@#$%!?&'()*+-.,/:;<>=^_|`~]).{8,30})";
        return Pattern.compile(PW_PATTERN).matcher(password).matches();
    }

    static boolean isTokenValid(String token) {
        // Only the length is checked: any six characters pass, e.g. 12345a; a null token throws.
        return token.length() == 6;
    }

    // emailAuthenticate
    public void authenticateEmail(String email) {
        // build request url
        String url = "";
        try {
            url = ApiBaseUrl + "authenticate_user_email?emailId="+ URLEncoder.encode(email,"UTF-8");
            Log.v("BFLoginManager", "authenticate Email request url preview:\n" + url);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // A GET with no body; success means only that the server answered without error, as the
        // response content is ignored.
        JsonObjectRequestEmptyResponse authenticateEmailRequest = new JsonObjectRequestEmptyResponse(Request.Method.GET, url,
                null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (mLoginCallback != null)
                    mLoginCallback.onEmailAuthenticationSuccess();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                if (mLoginCallback != null)
                    mLoginCallback.onEmailAuthenticationFail();
            }
        });
        authenticateEmailRequest.setTag("LOGIN");
        mQueue.add(authenticateEmailRequest);
        Log.v("BFLoginManager", "Email authentication request sent");
    }

    // OTP authentication
    void authenticateToken(String email, String token) {

        // Uses the body keys email_id and access_token, and the result maps to the
        // token-authentication hooks.
        JSONObject authenticateParams = new JSONObject();
        try {
            authenticateParams.put("email_id", email);
            authenticateParams.put("access_token", token);
        } catch (Exception e) {
            e.printStackTrace();
        }

        String url = ApiBaseUrl + "validate_email_access_token";
        JsonObjectRequestEmptyResponse loginRequest = new JsonObjectRequestEmptyResponse(Request.Method.PUT, url,
                authenticateParams, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (mLoginCallback != null) {
                    mLoginCallback.onTokenAuthenticationSuccess();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                if (mLoginCallback != null) {
                    mLoginCallback.onTokenAuthenticationFail();
                }
            }
        });
        loginRequest.setTag("LOGIN");
        mQueue.add(loginRequest);
        Log.v("BFLoginManager", "Token authentication request sent");
    }
}
