package com.zalratro.service;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.openqa.selenium.By;
import org.openqa.selenium.Keys;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.springframework.stereotype.Service;

@Service
public class JobHandler {
    final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Searches one number in the web app's page; false when the page answers with its search-limit
     * notice instead.
     */
    public boolean search(WebDriver driver, String number) {
        // Throws NoSuchElementException when the page has no search field; execute does not catch
        // it.
        WebElement searchField = driver.findElement(By.id("search"));
        searchField.clear();
        searchField.sendKeys(number, Keys.ENTER);
        // findElements gives an empty list instead of throwing, so no notice on the page means the
        // search went through.
        return driver.findElements(By.id("search-limit")).isEmpty();
    }
}
