/*
 * A LinkedList that writes each element as its class name, a space and its escaped toString text,
 * ending each entry with a comma. It rebuilds elements by calling a public one-String constructor
 * on the named class. Commas inside element text are escaped with a backslash on output and
 * unescaped on input, and parsing splits only on unescaped commas. Entries whose class cannot be
 * loaded or built are logged and dropped, so a round trip can yield a shorter list.
 */
package com.sun.vda.service.util;

import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

/** A custom implementation of a linked list which has the ability to convert
 *  itself into a String and back itself back into a SerializedList.
 * 
 * The public API is identical to {@link LinkedList} except for having the extra
 * methods toString and a constructor which loads the List back from a string,
 * see {@link #SerializedList(String)}.
 * 
 * The initial version of this implementation supports only creating lists of 
 * classes that have a constructor with one parameter that is a String. For each
 * element of the list, toString of that element is invoked and the object's 
 * classname is saved. The classname and the toString value are then used to
 * reconstruct the list.
 * 
 * E.g. assume a list of 2 objects of classes com.foo.bar.Car and
 * com.foo.bar.Door whose toString values are "a" and "b". On toString the
 * returned value is: "com.foo.bar.Car a,com.foo.bar.Door b," and on
 * constructing from String the resulting list will contain an object of class
 * "com.foo.bar.Car" constructed by passing "a" to it's constructor. Same for
 * class "com.foo.bar.Door"
 * 
 */
public class SerializedList<T> extends LinkedList {

    /** The token use to split the list and also reconstruct it. */
    private static final String TOKEN = ",";
    /**
     * A backslash followed by a comma; in the Java literal the doubled backslash stands for one
     * backslash character.
     */
    private static final String ESCAPED_TOKEN = "\\,";
            
    /** Creates an empty list.*/
    public SerializedList() {
        super();
    }

    /** Creates a list from a toString representation of another
     * SerializedList.
     * 
     * @param s The toString representation of the SerializedList.
     */
    public SerializedList(String s) {
        // The implicit super() runs first, so the list is empty before entries are parsed. A null
        // string throws NullPointerException in initList.
        initList(s);
    }
    
    /** Initializes the list from it's string representation.
     * 
     * @param encodedList String representation of the list, as returned by toString.
     */
    private void initList(String encodedList) {
        // The negative lookbehind splits only on commas not preceded by a backslash. For example,
        // "A x\,y,B z," gives "A x\,y" and "B z", and split drops the trailing empty token.
        for (String token : encodedList.split("(?<!\\\\)" + TOKEN)) {
            // Trimming also removes leading and trailing spaces of the element text, so such
            // whitespace does not survive a round trip.
            String classAndString = token.trim();
            if (classAndString.length() == 0) {
                continue;
            }
            // Splits at the first space only, so element text may itself contain spaces. An entry
            // without a space gets an empty string as its argument.
            String[] parts = classAndString.split(" ", 2);
            String className = parts[0];
            String paramString = replaceTokens(parts.length > 1 ? parts[1] : "", true);
            try {
                // The cast is unchecked; the created object's real type is whatever class the
                // string names.
                T newInstance = (T) Class.forName(className).getConstructor(
                    String.class).newInstance(paramString);
                this.add(newInstance);
            } catch (Exception ex) {
                Logger.getLogger(SerializedList.class.getName())
                    .log(Level.SEVERE, null, ex);
            }
        }
    }

   /** Creates a toString representation which can be deconstructed 
     *  back into a SerializedList.
     *  @return A toString representation of the list
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        for (Object o : this) {
            sb.append(o.getClass().getName() + " ");
            // Escapes commas so they are not read as separators, e.g. the text "1,5" is written as
            // "1\,5,".
            sb.append(replaceTokens(o.toString(), false) + TOKEN);
        }
        return sb.toString();
    }
    
    private String replaceTokens(String s, boolean deserialize) {
        if (deserialize) {
            // Reverses the escaping done in toString.
            return s.replace(ESCAPED_TOKEN, TOKEN);
        } else {
            return s.replace(TOKEN, ESCAPED_TOKEN);
        }
    }
}
