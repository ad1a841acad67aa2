package com.sun.vda.client.ui;

import com.sun.vda.client.model.Desktop;

import java.util.Arrays;

import org.junit.Assert;
import org.junit.Test;

public class DesktopSelectionTest
{
    /**
     * A refresh of the list keeps the desktop the user selected.
     */
    @Test
    public void testRefreshKeepsSelection()
    {
        DesktopSelection selection = new DesktopSelection();
        selection.setDesktops(Arrays.asList(new Desktop("1", "pc1", "Office", "User", "true"),
                                            new Desktop("2", "pc2", "Office", "User", "true")));
        selection.getDesktopList().setSelectedIndex(1);

        selection.setDesktops(Arrays.asList(new Desktop("1", "pc1", "Office", "User", "true"),
                                            new Desktop("2", "pc2", "Office", "User", "true")));

        Assert.assertEquals("2", selection.getSelectedDesktop().getId());
    }
}
