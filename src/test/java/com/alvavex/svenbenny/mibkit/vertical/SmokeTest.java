package com.alvavex.svenbenny.mibkit.vertical;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void shows() throws Exception {
        Issues issues = new Issues(tmp.getRoot());
        issues.write("", "<deck><slide id=\"s1\"><block id=\"b1\" x=\"0\" y=\"0\" width=\"100\" height=\"100\"><html src=\"a.html\"/></block></slide><slide id=\"s2\"/></deck><tower><block id=\"t1\" x=\"0\" y=\"1200\" width=\"768\" height=\"400\"/></tower>");
        VerticalFragment f = issues.show();
        assertNotNull(f.getView());
        System.out.println("vertical " + f.vertical.name + " slides " + f.vertical.deck.slides.size());
        Issues.select(0);
        assertTrue(f.selected);
    }
}
