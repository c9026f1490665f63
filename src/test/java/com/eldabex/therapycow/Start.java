package com.eldabex.therapycow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start (README): the chat-server stand-in, then Home from its launcher entry. Not one of the tests. */
@RunWith(RobolectricTestRunner.class)
public class Start extends ChatHarness {
    @Test
    public void start() throws Exception {
        // Prints the title and the chat id, so a run shows Home came up and got an id.
        Home home = startHome();
        System.out.println("title: " + home.getSupportActionBar().getTitle());
        System.out.println("id: " + home.getChatUserId());
    }
}
