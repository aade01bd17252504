package com.facebook;

import android.content.Intent;

/**
 * Stand-in for the Facebook SDK's callback manager (not served here). The stand-in sign-in
 * finishes without a Facebook activity, so no activity result ever belongs to it.
 */
public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return (requestCode, resultCode, data) -> false;
        }
    }
}
