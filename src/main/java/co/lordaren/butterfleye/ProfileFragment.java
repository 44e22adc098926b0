/*
 * Builds the profile screen inside MainActivity. Avatar, subscription, token, names and storage
 * usage are read from fields of the host activity, while the email comes from the user-info shared
 * preferences. onCreateView fills the views and wires click handlers that open the email, name,
 * password and subscription screens. The email, name and subscription screens are started for a
 * result. onActivityResult then matches request codes 108, 113 and 115 and refreshes the
 * subscription label, the email or the name. Sign-out goes through OnSignOutListener, and most
 * steps cast getActivity() to MainActivity, so the fragment must be attached to that activity.
 */
package co.lordaren.butterfleye;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class ProfileFragment extends Fragment {
    private View mRootView;
    /**
     * Copied from the host activity in onCreateView, but the subscription click handler reads the
     * activity's own field again rather than this copy.
     */
    protected String mSubscriptionExpirationDate = ""; //Expiration date for subscription

    /*Implemented by the host activity to perform the sign out*/
    interface OnSignOutListener {
        void onSignOut();
    }
    /**
     * Stays null when the host activity does not implement OnSignOutListener; then the confirm
     * button of the sign-out dialog closes the dialog and does nothing else.
     */
    private OnSignOutListener mOnSignOutListener;

    private ProfileFragment self = this;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        mRootView = inflater.inflate(R.layout.fragment_profile, container, false);

        //update action bar
        ((MainActivity)getActivity()).updateActionBar(new ColorDrawable(0), R.id.take_profile_photo, "");

        //set user avatar image view
        Bitmap avatar = ((MainActivity)getActivity()).getUserAvatar();

        //get expiration date
        mSubscriptionExpirationDate = ((MainActivity)getActivity()).mSubscriptionExpirationDate;

        // With no bitmap from the activity, the avatar image view is left as inflated.
        if (avatar != null) {
            ImageView userAvatarImageView = mRootView.findViewById(R.id.user_avatar_view);
            userAvatarImageView.setImageBitmap(avatar);
        }

        //get user's email address
        TextView emailTextView = mRootView.findViewById(R.id.email);
        // The email is read from preferences, not from the activity. A missing key gives an empty
        // string, which setUsername then treats as an email with no '@'.
        SharedPreferences userInfos = getActivity().getSharedPreferences("butterfleye_user_info", Context.MODE_PRIVATE);
        String email = userInfos.getString("email", "");
        emailTextView.setText(email);

        //make email clickable
        emailTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ChangeEmailActivity.class);
                intent.putExtra("token", ((MainActivity)getActivity()).mToken);
                // Request code 113 is matched in onActivityResult, which rereads the email from
                // preferences when the change screen returns RESULT_OK.
                startActivityForResult(intent, 113);
            }
        });

        //set version number
        TextView versionTextView = mRootView.findViewById(R.id.version);
        versionTextView.setText("App Version " + getString(R.string.app_version));

        //handle click event for name text overlay
        TextView changeNameOverlay = mRootView.findViewById(R.id.username);
        changeNameOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ChangeNameActivity.class);
                intent.putExtra("token", ((MainActivity)getActivity()).mToken);
                // Request code 115 makes onActivityResult copy the first and last name from
                // preferences into the activity and redraw the name.
                startActivityForResult(intent, 115);
            }
        });

        //set username
        setUsername();

        //prepare for sign out option
        try {
            // A host that does not implement the interface throws ClassCastException here. The
            // exception is caught, only printed, and the listener stays null.
            mOnSignOutListener = (OnSignOutListener)getActivity();
        } catch (ClassCastException e) {
            e.printStackTrace();
        }

        //handle change password click event
        TextView changePasswordOverlay = mRootView.findViewById(R.id.change_password);
        changePasswordOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ChangePasswordActivity.class);
                intent.putExtra("token", ((MainActivity)getActivity()).mToken);
                // Started without a request code, so no result from the password screen is handled
                // here.
                startActivity(intent);
            }
        });

        // Stays empty if reading the activity field throws. The same sku decides the subscription
        // label below and whether the storage view is set up.
        String sku = "";
        try {
            sku = ((MainActivity)getActivity()).mSubscription;
        } catch (Exception e) {
            e.printStackTrace();
        }

        //handle change subscription click event
        TextView changeSubscriptionOverlay = mRootView.findViewById(R.id.subscription);
        changeSubscriptionOverlay.setText(SubscriptionPageActivity.getSKUName(sku));
        changeSubscriptionOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                // Premium subscribers open the mask screen and everyone else opens the purchase
                // page. Both get the product id, token and expiration date, and both are started
                // with code 108 so a validated sku comes back to onActivityResult.
                if (MainActivity.isPremium(((MainActivity)getActivity()).mSubscription)) {
                    intent = new Intent(getActivity(), SubscriptionMaskActivity.class);
                } else {
                    intent = new Intent(getActivity(), SubscriptionPageActivity.class);
                }
                intent.putExtra("product_id", ((MainActivity)getActivity()).mSubscription);
                intent.putExtra("token", ((MainActivity)getActivity()).mToken);
                intent.putExtra("expiration", ((MainActivity)getActivity()).mSubscriptionExpirationDate);
                startActivityForResult(intent, 108);
            }
        });

        //handle click event for sign out
        TextView signoutTextView = mRootView.findViewById(R.id.signout);
        signoutTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The negative button has no listener, so Cancel only dismisses the dialog.
                new AlertDialog.Builder(getContext())
                        .setMessage("Are you sure you want to sign out?")
                        .setTitle("Sign Out")
                        .setNegativeButton(getString(R.string.cancel), null)
                        .setPositiveButton("Sign Out", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // With no listener the dialog closes without a toast and without
                                // signing out.
                                if (mOnSignOutListener != null) {
                                    showToast("Signing out...");
                                    mOnSignOutListener.onSignOut();
                                }
                            }
                        })
                        .show();
            }
        });

        //handle storage view
        int storageSpace = ((MainActivity)getActivity()).mStorageSpace;
        // A value of -1 from the activity skips the storage view, as does a premium sku; in both
        // cases the alert keeps the visibility it has in the layout.
        if (storageSpace != -1 && !MainActivity.isPremium(sku)) setupStorageView(storageSpace);

        return mRootView;
    }

    /**
     * Chooses the storage alert from a usage percentage. From 80 to 97 it shows the percentage and
     * the show-me text; from 98 up it shows the full-cloud message with the percentage hidden;
     * below 80 the alert is hidden. For space 85 the label reads "85%", and for 99 the full-cloud
     * icon and the upgrade text appear.
     */
    private void setupStorageView(int space) {
        ImageView closeButton = mRootView.findViewById(R.id.storage_close);
        ImageView cloudIcon = mRootView.findViewById(R.id.storage_cloud);
        TextView descriptionTextView = mRootView.findViewById(R.id.storage_description);
        TextView showMeButton = mRootView.findViewById(R.id.storage_button);
        TextView percentageTextView = mRootView.findViewById(R.id.storage_percent);

        LinearLayout storageAlertView = mRootView.findViewById(R.id.storage_alert_view);

        if (space >= 80 && space < 98) {
            storageAlertView.setVisibility(View.VISIBLE);
            closeButton.setVisibility(View.GONE);

            descriptionTextView.setText(getString(R.string.cloud_eighty_full));
            showMeButton.setText(getString(R.string.cloud_show_me));
            percentageTextView.setText(String.valueOf(space) + "%");
            percentageTextView.setVisibility(View.VISIBLE);

            cloudIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.cloud));
        } else if (space >= 98) {
            storageAlertView.setVisibility(View.VISIBLE);
            closeButton.setVisibility(View.GONE);

            descriptionTextView.setText(getString(R.string.cloud_full));
            showMeButton.setText(getString(R.string.cloud_upgrade));
            percentageTextView.setVisibility(View.INVISIBLE);

            cloudIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.cloud_full));
        } else {
            storageAlertView.setVisibility(View.GONE);
        }

        // The listener is attached in every branch, even when the alert is hidden. It always opens
        // the purchase page, without the expiration extra, under code 108.
        showMeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SubscriptionPageActivity.class);
                intent.putExtra("product_id", ((MainActivity)getActivity()).mSubscription);
                intent.putExtra("token", ((MainActivity)getActivity()).mToken);
                startActivityForResult(intent, 108);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        /**
         * Receive result from the subscription screen after successful sku validation
         * Updates the subscription field and enables premium features
         */
        if (requestCode == 108 && resultCode == Activity.RESULT_OK) {
            // The sku stays empty when the result has no extras, and an empty sku changes nothing.
            String sku = "";
            // data is dereferenced without a check, so a RESULT_OK for code 108 must carry an
            // Intent.
            Bundle dataBundle = data.getExtras();
            if (dataBundle != null) sku = dataBundle.getString("product_id", "");
            Log.v("ProfileFragment", "Validated sku: " + sku);

            if (!sku.equals("")) {
                ((TextView)mRootView.findViewById(R.id.subscription)).setText(SubscriptionPageActivity.getSKUName(sku));

                // If the cast or enablePremiumFeatures throws, the exception is printed and the
                // remaining steps are skipped, so the storage alert can stay visible.
                try {
                    ((MainActivity)getActivity()).mSubscription = sku;
                    ((MainActivity)getActivity()).enablePremiumFeatures();
                    LinearLayout storageAlertView = mRootView.findViewById(R.id.storage_alert_view);
                    storageAlertView.setVisibility(View.GONE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        //receive response from change email activity
        if (requestCode == 113 && resultCode == Activity.RESULT_OK) {
            // Rereads the stored email; the returned intent is not used to update the view.
            TextView emailTextView = mRootView.findViewById(R.id.email);
            SharedPreferences userInfos = getActivity().getSharedPreferences("butterfleye_user_info", Context.MODE_PRIVATE);
            String email = userInfos.getString("email", "");
            emailTextView.setText(email);
        }

        //receive response from change name activity
        if (requestCode == 115 && resultCode == Activity.RESULT_OK) {
            TextView changeNameOverlay = mRootView.findViewById(R.id.username);

            // The names are copied into the activity fields first, because setUsername reads them
            // from there and not from preferences.
            SharedPreferences userInfos = getActivity().getSharedPreferences("butterfleye_user_info", Context.MODE_PRIVATE);
            String firstName = userInfos.getString("first_name", "");
            String lastName = userInfos.getString("last_name", "");
            ((MainActivity)getActivity()).mFirstName = firstName;
            ((MainActivity)getActivity()).mLastName = lastName;
            setUsername();
        }
    }

    /**
     * Shows "first last" when both activity names are non-empty, otherwise the part of the
     * displayed email before '@'. An email with '@' at index 3 shows its first three characters.
     * An email with no '@', or with '@' at index 0, leaves the previous text in place.
     */
    private void setUsername() {
        TextView changeNameOverlay = mRootView.findViewById(R.id.username);
        // Reads the email view's text, so it must run after that text is set: in onCreateView, or
        // after a 113 result.
        TextView emailTextView = mRootView.findViewById(R.id.email);

        //prevent null object exception
        if (getActivity() == null) return;

        //check first name and last name first
        String firstName = ((MainActivity)getActivity()).mFirstName;
        String lastName = ((MainActivity)getActivity()).mLastName;

        //if user's first/last name is not available, set our own default user name
        if (firstName.isEmpty() || lastName.isEmpty()) {
            String email = emailTextView.getText().toString();
            int index = email.indexOf("@");
            if (index > 0 && index < email.length()) {
                changeNameOverlay.setText(email.substring(0, index));
            }
        } else {
            changeNameOverlay.setText(firstName + " " + lastName);
        }
    }

    /**
     * Called from outside the fragment with a new avatar. Any failure, such as the root view not
     * yet being created, is printed instead of thrown.
     */
    void onAvatarPhotoSelected(Bitmap photo) {
        try {
            ImageView userAvatar = mRootView.findViewById(R.id.user_avatar_view);
            userAvatar.setImageBitmap(photo);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Let toast appear on the screen
     * @param message messages to be toasted
     */
    private void showToast(String message) {
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }
}
