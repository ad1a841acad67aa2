/*
 * Checks, with JUnit 4 tests, how ReadableOutputFormatter lays out output objects as plain text:
 * single texts, text lists, single properties and property lists. Each case builds one of these
 * objects, wraps it in a new formatter and compares getOutput() with an exact expected string. The
 * strings themselves define the wrapping, indentation, separator and label-alignment rules. The
 * expected lines show words wrapped at spaces so that lines of ordinary words stay within 80
 * characters. A word longer than that is kept whole. Continuation lines are indented by settings
 * on the wrapped object or by the width of a property label.
 */
package com.sun.vda.cli.framework.output;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class ReadableOutputFormatterTest
{

    public ReadableOutputFormatterTest()
    {
    }

    @BeforeClass
    public static void setUpClass() throws Exception
    {
    }

    @AfterClass
    public static void tearDownClass() throws Exception
    {
    }

    @Before
    public void setUp()
    {
    }

    @After
    public void tearDown()
    {
    }

    @Test
    public void test_EmptyCases() {
        {
            // Empty input gives empty output, with no indentation or line feed added.
            OutputText text = new OutputText("");
            Assert.assertEquals("",
                (new ReadableOutputFormatter(text)).getOutput());
        }
    }

    @Test
    public void test_OneSingleLineText() {
        {
            OutputText text = new OutputText("this is only one line");
            Assert.assertEquals("this is only one line",
                (new ReadableOutputFormatter(text)).getOutput());
        }
        {
            // An indentation argument of 4 puts four spaces even before the first and only line.
            // The three-argument form with true gives the same string, so for text that fits on
            // one line that third argument makes no visible difference.
            OutputText text = new OutputText("this is only one line", 4);
            Assert.assertEquals("    this is only one line",
                (new ReadableOutputFormatter(text)).getOutput());
        }
        {
            OutputText text = new OutputText("this is only one line", 4, true);
            Assert.assertEquals("    this is only one line",
                (new ReadableOutputFormatter(text)).getOutput());
        }
    }

    @Test
    public void test_OneSingleLineWithAVeryLongWordText() {
        {
            // An 85-character run with no spaces has no break point, so it comes back whole
            // although it is longer than 80 characters; the formatter does not split inside a
            // word.
            OutputText text = new OutputText("1234567890123456789012345678901234567890132456789012345678901234567890123456789012345");
            Assert.assertEquals("1234567890123456789012345678901234567890132456789012345678901234567890123456789012345",
                (new ReadableOutputFormatter(text)).getOutput());
        }
    }

    @Test
    public void test_MultipleLineText() {
        {
            // Worked break: the first line, ending in "reach the 80", is 76 characters, and adding
            // " characters" would make it 87, past 80. So the break comes before that word, and
            // the rest goes to a second line with no indentation.
            OutputText text = new OutputText("this is the content of the first line and should extend until I reach the 80 characters then it should break");
            Assert.assertEquals("this is the content of the first line and should extend until I reach the 80" + "\n" + "characters then it should break",
                (new ReadableOutputFormatter(text)).getOutput());
        }
    }

    @Test
    public void test_MultipleLineWithAVeryLongWordText() {
        {
            // The overlong word takes a line of its own whether it comes first or last. The
            // ordinary words around it break at the same places as in test_MultipleLineText.
            OutputText text = new OutputText("1234567890123456789012345678901234567890132456789012345678901234567890123456789012345 this is the content of the first line and should extend until I reach the 80 characters then it should break");
            Assert.assertEquals("1234567890123456789012345678901234567890132456789012345678901234567890123456789012345" + "\n" +
                                "this is the content of the first line and should extend until I reach the 80" + "\n" +
                                "characters then it should break",
                (new ReadableOutputFormatter(text)).getOutput());
        }
        {
            OutputText text = new OutputText("this is the content of the first line and should extend until I reach the 80 characters then it should break 1234567890123456789012345678901234567890132456789012345678901234567890123456789012345");
            Assert.assertEquals("this is the content of the first line and should extend until I reach the 80" + "\n" +
                                "characters then it should break" + "\n" +
                                "1234567890123456789012345678901234567890132456789012345678901234567890123456789012345",
                (new ReadableOutputFormatter(text)).getOutput());
        }
    }

    @Test
    public void test_TextListWithOneSingleLineEntry() {
        {
            // A list with one entry prints that entry alone, with no separator before or after it.
            OutputTextList textList = new OutputTextList();
            textList.addText("this is the only line");

            Assert.assertEquals("this is the only line",
                (new ReadableOutputFormatter(textList)).getOutput());
        }
    }

    @Test
    public void test_TextListWithDefaultSeparator() {
        {
            OutputTextList textList = new OutputTextList();
            textList.addText("this is the first text");
            textList.addText("this is the second text");

            // The no-argument list joins entries with ", " and adds no trailing separator.
            Assert.assertEquals("this is the first text, this is the second text",
                (new ReadableOutputFormatter(textList)).getOutput());

            // The same list object is reused: entries accumulate, and each assertion builds a
            // fresh formatter over the grown list.
            textList.addText("this is the third text");
            textList.addText("this is the fourth text");
            textList.addText("this is the fifth text");

            // The first line is exactly 80 characters (22 + 2 + 23 + 2 + 22 + 2 + 7), so a line of
            // exactly 80 is allowed. The next " the" would reach 84, so it wraps. Entries are
            // wrapped as one run of words, so a break can fall inside an entry.
            Assert.assertEquals("this is the first text, this is the second text, this is the third text, this is" + "\n" +
                                "the fourth text, this is the fifth text",
                (new ReadableOutputFormatter(textList)).getOutput());

            textList.addText("this is the sixth text");
            textList.addText("this is the seventh text");

            Assert.assertEquals("this is the first text, this is the second text, this is the third text, this is" + "\n" +
                                "the fourth text, this is the fifth text, this is the sixth text, this is the" + "\n" +
                                "seventh text",
                (new ReadableOutputFormatter(textList)).getOutput());

            // The eighth entry has commas of its own, which are treated as ordinary text. Its
            // words wrap across lines like any others, with no indentation on the continuation
            // lines.
            textList.addText("this is the eighth text and it is very, very, very, very, very, very, very, very, very long");
            textList.addText("this is the ninth text");

            Assert.assertEquals("this is the first text, this is the second text, this is the third text, this is" + "\n" +
                                "the fourth text, this is the fifth text, this is the sixth text, this is the" + "\n" +
                                "seventh text, this is the eighth text and it is very, very, very, very, very," + "\n" +
                                "very, very, very, very long, this is the ninth text",
                (new ReadableOutputFormatter(textList)).getOutput());
        }
    }

    @Test
    public void test_TextListWithLineFeeds() {
        {
            // With "\n" as the separator, each entry starts a new line and nothing is added before
            // the first entry.
            OutputTextList textList = new OutputTextList(0, "\n");
            textList.addText("this is the first text");
            textList.addText("this is the second text");

            Assert.assertEquals("this is the first text" + "\n" +
                                "this is the second text",
                (new ReadableOutputFormatter(textList)).getOutput());
        }
        {
            // The separator is copied as given, so the four spaces after its line feed indent the
            // second and later entries, while the first entry has none.
            OutputTextList textList = new OutputTextList(0, "\n" + "    ");
            textList.addText("this is the first text");
            textList.addText("this is the second text");
            textList.addText("this is the third text");

            Assert.assertEquals("this is the first text" + "\n" +
                                "    this is the second text" + "\n" +
                                "    this is the third text",
                (new ReadableOutputFormatter(textList)).getOutput());
        }
        {
            // The first constructor argument alone indents nothing here: the wrapped "very long"
            // starts at column 0. The third entry's first line is again exactly 80 characters (22
            // + 10 + 8 × 6).
            OutputTextList textList = new OutputTextList(4, "\n");
            textList.addText("this is the first text");
            textList.addText("this is the second text");
            textList.addText("this is the third text and it is very, very, very, very, very, very, very, very, very long");

            Assert.assertEquals("this is the first text" + "\n" +
                                "this is the second text" + "\n" +
                                "this is the third text and it is very, very, very, very, very, very, very, very," + "\n" +
                                "very long",
                (new ReadableOutputFormatter(textList)).getOutput());
        }
        {
            OutputTextList textList = new OutputTextList(4, "\n");
            textList.addText("this is the first text");
            textList.addText("this is the second text");
            textList.addText("this is the third text and it is very, very, very, very, very, very, very, very, very long");
            // After setIndentation(4), only the continuation line of a wrapped entry gets four
            // spaces; lines started by the "\n" separator stay at column 0.
            textList.setIndentation(4);

            Assert.assertEquals("this is the first text" + "\n" +
                                "this is the second text" + "\n" + 
                                "this is the third text and it is very, very, very, very, very, very, very, very," + "\n" +
                                "    very long",
                (new ReadableOutputFormatter(textList)).getOutput());
        }
        {
            OutputTextList textList = new OutputTextList(4, "\n");
            textList.addText("this is the first text");
            textList.addText("this is the second text");
            textList.addText("this is the third text and it is very, very, very, very, very, very, very, very, very long");
            textList.setIndentation(4);
            // With setIndentFirstLine(true), every line gets four spaces, including each one after
            // a separator. That costs width: the third line holds 4 + 22 + 10 + 7 × 6 = 78
            // characters, and one more " very," would make 84. So one "very," moves down compared
            // with the previous case.
            textList.setIndentFirstLine(true);

            Assert.assertEquals("    this is the first text" + "\n" +
                                "    this is the second text" + "\n" + 
                                "    this is the third text and it is very, very, very, very, very, very, very," + "\n" +
                                "    very, very long",
                (new ReadableOutputFormatter(textList)).getOutput());
        }
    }

    @Test
    public void test_SingleLineProperty() {
        {
            // A property prints as label, ": ", value, all on one line when it fits.
            OutputProperty property = new OutputProperty("property", "simple value");
            Assert.assertEquals("property: simple value",
                (new ReadableOutputFormatter(property)).getOutput());
        }
        {
            // The first line stops where another " very" would cross column 80. The continuation
            // is indented by 10 spaces, the length of "property: ", so it lines up under the start
            // of the value.
            OutputProperty property = new OutputProperty("property", "a very very very very very very very very very very very very very very very very long value");
            Assert.assertEquals("property: a very very very very very very very very very very very very very" + "\n" +
                                "          very very very long value",
                (new ReadableOutputFormatter(property)).getOutput());
        }
    }

    @Test
    public void test_MultipleLineProperty() {
        {
            // A text-list value is joined with its ", " separator and printed after the label on
            // the same line.
            OutputTextList textList = new OutputTextList();
            textList.addText("this is the 2.1 text");
            textList.addText("this is the 2.2 text");

            OutputProperty property = new OutputProperty("property", textList);

            Assert.assertEquals("property: this is the 2.1 text, this is the 2.2 text",
                (new ReadableOutputFormatter(property)).getOutput());
        }
        {
            // Inside a single property, the list's indentation of 4 is added to the 10-column
            // label offset, so the continuation line starts at column 12.
            OutputTextList textList = new OutputTextList(4);
            textList.addText("this is the 3.1 text");
            textList.addText("this is the 3.2 text, very very very very very very very very very very very very very long");

            OutputProperty property = new OutputProperty("property", textList);

            Assert.assertEquals("property: this is the 3.1 text, this is the 3.2 text, very very very" + "\n" +
                                "            very very very very very very very very very very long",
                (new ReadableOutputFormatter(property)).getOutput());
        }
        {
            // With a "\n" separator, entries after the first start at column 0; they are not
            // aligned under the value.
            OutputTextList textList = new OutputTextList(4, "\n");
            textList.addText("this is the 4.1 text");
            textList.addText("this is the 4.2 text");

            OutputProperty property = new OutputProperty("property", textList);

            Assert.assertEquals("property: this is the 4.1 text" + "\n" +
                                "this is the 4.2 text",
                (new ReadableOutputFormatter(property)).getOutput());
        }
        {
            // Adding indentation and first-line indentation to the list gives the same expected
            // string as the previous case. Inside a property, these settings show no effect on
            // lines that follow a separator.
            OutputTextList textList = new OutputTextList(4, "\n");
            textList.addText("this is the 5.1 text");
            textList.addText("this is the 5.2 text");
            textList.setIndentation(4);
            textList.setIndentFirstLine(true);

            OutputProperty property = new OutputProperty("property", textList);

            Assert.assertEquals("property: this is the 5.1 text" + "\n" +
                                "this is the 5.2 text",
                (new ReadableOutputFormatter(property)).getOutput());
        }
    }

    @Test
    public void test_PropertiesWithOneEntry() {
        { 
            // With a single entry there is no other label to align with, so the label is printed
            // without padding, as for a lone property.
            OutputPropList properties = new OutputPropList();
            properties.addProperty("first property", "simple value");

            Assert.assertEquals("first property: simple value",
                 (new ReadableOutputFormatter(properties)).getOutput());
        }
        {
            OutputPropList properties = new OutputPropList();
            // The continuation is indented 16 spaces: "first property" (14 characters) plus ": ".
            properties.addProperty("first property", "a very very very very very very very very very very very very very very very very long value");

            Assert.assertEquals("first property: a very very very very very very very very very very very very" + "\n" +
                                "                very very very very long value",
                 (new ReadableOutputFormatter(properties)).getOutput());
        }
    }

    @Test
    public void test_PropertiesWithMultipleEntries() {
        { 
            OutputPropList properties = new OutputPropList();
            properties.addProperty("first property", "simple value");
            {
                OutputTextList textList = new OutputTextList();
                textList.addText("this is the 2.1 text");
                textList.addText("this is the 2.2 text");
                properties.addProperty("second property", textList);
            }
            {
                // Unlike the single-property case above, this list's indentation of 4 does not
                // show in the expected continuation lines. They start at column 17, the same
                // column as the value.
                OutputTextList textList = new OutputTextList(4);
                textList.addText("this is the 3.1 text");
                textList.addText("this is the 3.2 text, very very very very very very very very very very very very very long");
                properties.addProperty("third property", textList);
            }
            {
                OutputTextList textList = new OutputTextList(4, "\n");
                textList.addText("this is the 4.1 text");
                textList.addText("this is the 4.2 text");
                properties.addProperty("fourth property", textList);
            }
            {
                // Like the fourth entry, this one uses a "\n" separator. Its extra indentation
                // settings leave the expected second entry at column 0.
                OutputTextList textList = new OutputTextList(4, "\n");
                textList.addText("this is the 5.1 text");
                textList.addText("this is the 5.2 text");
                textList.setIndentation(4);
                textList.setIndentFirstLine(true);
                properties.addProperty("5th property", textList);
            }

            // Labels are right-aligned to the longest ones, "second property" and "fourth
            // property" at 15 characters, so values start at column 17. Comma-separated list
            // values wrap before column 80. Entries after a "\n" separator still start at column 0.
            Assert.assertEquals(" first property: simple value" + "\n" +
                                "second property: this is the 2.1 text, this is the 2.2 text" + "\n" +
                                " third property: this is the 3.1 text, this is the 3.2 text," + "\n" +
                                "                 very very very very very very very very very very very very" + "\n" +
                                "                 very long" + "\n" +
                                "fourth property: this is the 4.1 text" + "\n" +
                                "this is the 4.2 text" + "\n" +
                                "   5th property: this is the 5.1 text" + "\n" +
                                "this is the 5.2 text",
                 (new ReadableOutputFormatter(properties)).getOutput());
        }
    }

    @Test
    public void test_SimpleTable() {
        
    }
}
