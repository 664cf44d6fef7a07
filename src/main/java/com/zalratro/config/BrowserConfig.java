/*
 * Reads the browser settings from Spring properties and builds a ChromeDriver from them on
 * request. Each profile name gets its own user-data directory under the configured profile
 * directory, and each call starts a fresh driver process.
 */
package com.zalratro.config;

import java.io.File;
import java.nio.file.Path;

import org.openqa.selenium.WebDriver;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeDriverService;
import org.openqa.selenium.chrome.ChromeOptions;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class BrowserConfig {
    @Value("${browser.url}")
    private String url;
    @Value("${browser.profile-dir}")
    private String profileDir;
    @Value("${browser.binary}")
    private String binary;
    @Value("${browser.driver}")
    private String driver;
    @Value("${browser.headless}")
    private boolean headless;

    public String getUrl() {
        return url;
    }

    /**
     * Starts Chrome with the profile's own user-data-dir, so its login stays between starts.
     */
    public WebDriver createDriver(String profile) {
        ChromeOptions options = new ChromeOptions();
        options.setBinary(binary);
        // Path.of joins the directory and the profile, e.g. "profiles" and "0900000001" give
        // profiles/0900000001, made absolute against the JVM's working directory.
        options.addArguments("--user-data-dir=" + Path.of(profileDir, profile).toAbsolutePath(),
                "--no-sandbox", "--disable-gpu", "--no-first-run", "--disable-background-networking",
                "--disable-component-update", "--disable-sync", "--disable-quic");
        // browser.headless decides whether a window is shown; the test suite sets it to true.
        if (headless) {
            options.addArguments("--headless=new");
        }
        // The driver executable is taken from browser.driver instead of being looked up, and a new
        // service is built on every call.
        ChromeDriverService service = new ChromeDriverService.Builder().usingDriverExecutable(new File(driver)).build();
        return new ChromeDriver(service, options);
    }
}
