package etc;

import java.util.Random;
import java.util.UUID;

/**
 * This class creates unique numbered names.
 * A prefix can be set, which is used by the pool and desktop name methods
 * that take no explicit prefix.
 */
public class UniqueNameFactory {

    private static final int
            UNIQUENESS_RANGE = 1000000;
    
    private Random
            mRandom = new Random();
    private String
            mPrefix = "";

    public void setPrefix(String prefix) { mPrefix = prefix; }
    public String getPrefix() { return mPrefix; }
    
    /**
     * Returns a name made of a random number, with an optional prefix and postfix.
     * @param prefix a string to prepend.
     * @param postfix a string to append to the name.
     * @return the generated name
     */
    public String generateUniqueName(String prefix, String postfix) {
        StringBuilder nameStringBuilder = new StringBuilder();
        // Empty prefix or postfix drops its underscore, and null throws.
        if (prefix.length() > 0) {
            nameStringBuilder.append(prefix + "_");
        }
        // The number lies in 0 to 999999 and is not zero-padded, so two calls can return the same
        // name. Example: prefix "Pool_img", postfix "cfg" and draw 42 give "Pool_img_42_cfg".
        nameStringBuilder.append(Integer.toString(mRandom.nextInt(UNIQUENESS_RANGE)));
        if (postfix.length() > 0) {
            nameStringBuilder.append("_" + postfix);
        }
        return nameStringBuilder.toString();
    }
    


    
    /**
     * Returns a unique name for the Pool.
     * @param configName optional suffix appended to the name
     * @return a string representation of the name
     */
    public String newPoolName(String diskImageName, String configName) {
        // The prefix is never empty here, so the underscore always follows. An empty disk image
        // name gives "Pool__42", and null gives "Pool_null_42".
        return generateUniqueName("Pool_" + diskImageName, configName);
    }

    /**
     * Makes a pool name with a current prefix.
     * @param configName optional suffix appended to the name
     * @return the generated pool name
     */
    public String newPoolName(String configName) {
        // The current prefix fills the disk image name slot.
        return newPoolName(mPrefix, configName);
    }

    /**
     * Makes a pool name with a current prefix.
     * @return the generated pool name
     */
    public String newPoolName() {
        return newPoolName(mPrefix, "");
    }

    /**
     * Returns a unique name for the Desktop.
     * @param configName optional suffix appended to the name
     * @return a string representation of the name
     */
    public String newDesktopName(String diskImageName, String configName) {
        return generateUniqueName("Desktop_" + diskImageName, configName);
    }

    /**
     * Makes a desktop name with a current prefix.
     * @param configName optional suffix appended to the name
     * @return the generated desktop name
     */
    public String newDesktopName(String configName) {
        return newDesktopName(mPrefix, configName);
    }

    /**
     * Makes a desktop name with a current prefix.
     * @return the generated desktop name
     */
    public String newDesktopName() {
        return newDesktopName(mPrefix, "");
    }
    
    /**
     * Ignores the prefix and the random source above.
     */
    public String newUUID() {
        return UUID.randomUUID().toString();
    }
    
}
