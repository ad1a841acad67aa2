/*
 * Loads the vdaadm command definition, resolves each sub-command's action method by its name and
 * the four-parameter action signature, and records the found methods as class.method keys. It then
 * scans the declared methods of the listed sub-command classes and asserts that every method
 * shaped like an action appears among those keys. A missing action fails the first pass with
 * NoSuchMethodException; an action no sub-command names fails the assertion.
 */
package com.sun.vda.cli.vdaadm;

import com.sun.vda.cli.framework.Command;
import com.sun.vda.cli.framework.CommandObject;
import com.sun.vda.cli.framework.SubCommand;
import com.sun.vda.service.api.MBeanProxyFactory;

import java.io.InputStream;
import java.io.Writer;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Assert;
import org.junit.Test;

/**
 * Checks that the command file vdaadm.xml and the action methods of the sub-command classes
 * agree: every action the file names exists, and every action method is named by a sub-command.
 */
public class VdaadmCommandFileTest {

    /**
     * Only these classes are scanned in the second pass; a new sub-command class must be added
     * here or its action methods go unchecked.
     */
    private static final List<Class<? extends SubCommand>> SUB_COMMAND_CLASSES = Arrays.asList(
        DesktopSubCommand.class, JobSubCommand.class, PoolSubCommand.class,
        ProviderSubCommand.class, RevisionSubCommand.class, SettingsSubCommand.class,
        TemplateSubCommand.class, UserSubCommand.class);

    @Test
    public void commandFileAndActionMethodsMatch() throws Exception {
        // Loaded the way VdaadmCommand loads it.
        Command cmd = Command.getCommand(VdaadmCommand.COMMAND,
            "/com/sun/vda/cli/vdaadm/vdaadm-mapping.xml", "/com/sun/vda/cli/vdaadm/vdaadm.xml",
            new XmlFileResolver("/com/sun/vda/cli/vdaadm/"));

        Set<String> named = new HashSet<String>();
        for (CommandObject object : cmd.getObjects()) {
            for (SubCommand subCommand : object.getSubCommands()) {
                // doAction finds the method with getDeclaredMethod and this signature.
                Method action = subCommand.getClass().getDeclaredMethod(subCommand.getActionMethod(),
                    InputStream.class, Writer.class, Writer.class, MBeanProxyFactory.class);
                // Keyed by simple class name, so equal method names in different classes stay
                // apart.
                named.add(subCommand.getClass().getSimpleName() + "." + action.getName());
            }
        }

        for (Class<? extends SubCommand> cls : SUB_COMMAND_CLASSES) {
            for (Method m : cls.getDeclaredMethods()) {
                // Action methods are recognised by the "do" prefix and exact parameter types;
                // other methods are ignored.
                if (m.getName().startsWith("do") && Arrays.equals(m.getParameterTypes(),
                        new Class<?>[] {InputStream.class, Writer.class, Writer.class,
                            MBeanProxyFactory.class})) {
                    Assert.assertTrue("no sub-command runs " + cls.getSimpleName() + "." + m.getName(),
                        named.contains(cls.getSimpleName() + "." + m.getName()));
                }
            }
        }
    }
}
