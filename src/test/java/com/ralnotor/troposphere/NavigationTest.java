package com.ralnotor.troposphere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NavigationTest extends AppTestCase {

    @Test
    public void startShowsFirstPageWithItsTitle() {
        launch();
        assertTrue(page(), page().startsWith(serverUrl + "index.html"));
        assertEquals("Home", title());
    }
}
