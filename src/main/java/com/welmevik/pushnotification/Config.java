package com.welmevik.pushnotification;

/**
 * Global configuration file
 * TODO: copy your Google Project Number here
 */
public interface Config {

        /**
         * Extra key under which a push payload's message text would be read.
         */
        String MESSAGE_KEY = "message";

        // Add your Google Project Number here
        String GOOGLE_PROJECT_ID = "YOUR_GOOGLE_PROJECT_ID";
}
