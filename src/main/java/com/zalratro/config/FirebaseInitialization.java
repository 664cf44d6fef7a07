/*
 * Initialises the default FirebaseApp once, while the bean is constructed, from a service-account
 * credentials file and a database URL. If the file can't be read, the constructor throws
 * IOException, so the bean and with it the Spring context fail to start.
 */
package com.zalratro.config;

import com.google.auth.oauth2.GoogleCredentials;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Sets up the default FirebaseApp before FirebaseListener, which depends on this bean by name.
 */
@Component("FirebaseInitialization")
public class FirebaseInitialization {

    public FirebaseInitialization(@Value("${firebase.credentials}") String credentials,
                                  @Value("${firebase.database-url}") String databaseUrl) throws IOException {
        try (InputStream inputStream = new FileInputStream(credentials)) {
            FirebaseOptions options = FirebaseOptions.builder()
                    .setCredentials(GoogleCredentials.fromStream(inputStream))
                    .setDatabaseUrl(databaseUrl)
                    .build();
            // Called without a name, initializeApp registers the default app that
            // FirebaseDatabase.getInstance() later uses; a second such call in the same JVM throws
            // IllegalStateException.
            FirebaseApp.initializeApp(options);
        }
    }
}
