/*
 * Checks how WindowsCommand quotes single arguments, then runs commands over a WSManConnection,
 * which needs a Windows host that answers. The constructor's arguments are quoted one by one and
 * joined with single spaces, as the toString check on a folder name containing a space shows.
 */
package com.sun.vda.service.hyperv.wsman;

import java.util.Arrays;

import org.junit.Assert;
import org.junit.Test;

public class WindowsCommandTest {

    @Test
    public void quotesValuesAndPassesCommandLinePieces() {
        Assert.assertEquals("iscsicli", WindowsCommand.quote("iscsicli"));
        Assert.assertEquals("name='c:\\\\windows\\\\vmms.exe'", WindowsCommand.quote("name='c:\\\\windows\\\\vmms.exe'"));
        Assert.assertEquals("\"\\\\srv\\my isos\\\"", WindowsCommand.quote("\\\\srv\\my isos\\"));
        // Inside quotes, each double quote is doubled: say "hi" becomes "say ""hi""" with outer
        // quotes added.
        Assert.assertEquals("\"say \"\"hi\"\"\"", WindowsCommand.quote("say \"hi\""));
        Assert.assertEquals("\"\"", WindowsCommand.quote(""));
        // A space alone does not force quotes: this piece and the redirection below pass
        // unchanged.
        Assert.assertEquals("start= auto", WindowsCommand.quote("start= auto"));
        Assert.assertEquals("&& echo a b >> e:\\sysprep.inf", WindowsCommand.quote("&& echo a b >> e:\\sysprep.inf"));
    }

    @Test
    public void runsCommandLineInRemoteShell() throws Exception {
        WSManConnection conn = new WSManConnection("wintest.example", 5986, "Administrator", "standin");
        String folder = "c:\\iso images";

        // cmd's if not exist runs mkdir only when the folder is missing, so the command exits 0
        // whether or not an earlier run left the folder behind.
        Assert.assertEquals(0, new WindowsCommand(conn, "if", "not", "exist", folder, "mkdir", folder).execute());
        WindowsCommand check = new WindowsCommand(conn, "if", "exist", folder, "echo", "FOUND");
        Assert.assertEquals("if exist \"c:\\iso images\" echo FOUND", check.toString());
        Assert.assertEquals(0, check.execute());
        Assert.assertEquals(Arrays.asList("FOUND"), check.getStdout());
        Assert.assertEquals(1, new WindowsCommand(conn, "dir", "/B", folder + "\\*.iso").execute());
    }
}
