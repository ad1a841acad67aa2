/*
 * Tests for ParseableOutputFormatter. Each test builds a text, text list, property, property list
 * or table, wraps it in a new formatter and compares getOutput with an expected string. Together
 * the expected strings fix these rules: there is no wrapping at 80 columns, indentation and
 * first-line flags are ignored, list entries and property values are joined by a colon whatever
 * separator the list holds, property names and table headers are dropped, and table rows are
 * joined by a newline. No input contains a colon, so the escaping of colons is never exercised.
 */
package com.sun.vda.cli.framework.output;

import static com.sun.vda.cli.framework.output.ParseableOutput.FIELD_SEPARATOR;
import static com.sun.vda.cli.framework.output.ReadableOutput.NEW_LINE;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Test cases for testing the parseable output formatter
  */
public class ParseableOutputFormatterTest {
	
	public ParseableOutputFormatterTest() {
	}

	/**
	 * The lifecycle hooks are empty because each test builds its own output objects, so no state
	 * carries from one test to the next.
	 */
	@BeforeClass
	public static void setUpClass() throws Exception {
	}

	@AfterClass
	public static void tearDownClass() throws Exception {
	}

	@Before
	public void setUp() {
	}

	@After
	public void tearDown() {
	}

	@Test	
	public void test_EmptyCases() {		
		// Empty text
		OutputText text = new OutputText("");
		// An empty OutputText gives an empty string, with no separator or newline added.
		Assert.assertEquals("", new ParseableOutputFormatter(text).getOutput());
	}
	
	@Test	
	public void test_TextWithOneSingleLine() {
				
		// Text shorter than 80 chars
		OutputText text = new OutputText("this is only one line");
		Assert.assertEquals("this is only one line", new ParseableOutputFormatter(text).getOutput());

		// The indent of 4 changes nothing, because the parseable text path only replaces colons
		// and never reads the indentation.
		text = new OutputText("this is only one line", 4);
		Assert.assertEquals("this is only one line", new ParseableOutputFormatter(text).getOutput());

		// Even with indentFirstLine set to true, no leading spaces appear in the parseable form.
		text = new OutputText("this is only one line", 4, true);
		Assert.assertEquals("this is only one line", new ParseableOutputFormatter(text).getOutput());
	}
		
	@Test
	public void test_TextWithOneSingleLineWithAVeryLongWord() {
				
		// Text with one word that is longer than 80 chars	
		OutputText text = new OutputText("1234567890123456789012345678901234567890" +
				"132456789012345678901234567890123456789012345");
		// The single word is 85 characters (40 + 45), which is past the 80 limit the readable
		// formatter uses. It is still expected unbroken, since the parseable path never splits on
		// spaces.
		Assert.assertEquals("1234567890123456789012345678901234567890" +
				"132456789012345678901234567890123456789012345", new ParseableOutputFormatter(text).getOutput());		
	}

	@Test	
	public void test_TextWithMultipleLines() {
		
		// Text with 2 lines
		OutputText text = new OutputText(
				"this is the content of the first line " +
				"and should extend until I reach " +
				"the 80 characters then it should break");
		// The three pieces join into one string longer than 80 characters. It is expected back
		// with no newline, because parseable output never wraps.
		Assert.assertEquals(
				"this is the content of the first line " +
				"and should extend until I reach " +
				"the 80 characters then it should break",
				new ParseableOutputFormatter(text).getOutput());
	}

	@Test	
	public void test_TextWithMultipleLinesWithAVeryLongWord() {
		
		// Text with multiple lines and some having unique words that are
		// longer than 80 chars
		OutputText text = new OutputText("1234567890123456789012345678901234567890" +
				"132456789012345678901234567890123456789012345 " +
								"this is the content of the first line " +
								"and should extend until I reach " +
								"the 80 characters then it should break");
		Assert.assertEquals("1234567890123456789012345678901234567890" +
				"132456789012345678901234567890123456789012345 " +
				"this is the content of the first line " +
				"and should extend until I reach " +
				"the 80 characters then it should break", new ParseableOutputFormatter(text).getOutput());
		
		// Here the long word comes last, after the ordinary words, to check that its position does
		// not trigger a break either.
		text = new OutputText(
				"this is the content of the first line " +
						"and should extend until I reach " +
						"the 80 characters then it should break " +
								"1234567890123456789012345678901234567890" +
								"132456789012345678901234567890123456789012345");		
		Assert.assertEquals(
				"this is the content of the first line " +
						"and should extend until I reach " +
						"the 80 characters then it should break " +
						"1234567890123456789012345678901234567890" +
						"132456789012345678901234567890123456789012345", new ParseableOutputFormatter(text).getOutput());		
	}

	@Test	
	public void test_TextListWithOneSingleLineEntry() {
		
		// Tests a list of one element
		OutputTextList list = new OutputTextList();
		// A one-entry list has no separator, because the join prefix starts empty and only becomes
		// a colon after the first entry.
		list.addText("this is the only line");
		Assert.assertEquals("this is the only line",
				new ParseableOutputFormatter(list).getOutput());
	}
	
	@Test	
	public void test_TextListWithDefaultSeparator() {
		
		// Tests a list of two elements
		OutputTextList list = new OutputTextList();
		list.addText("this is the first text");
		list.addText("this is the second text");
		// The list's default separator is ", ", but getTextListOutput ignores it and always joins
		// with FIELD_SEPARATOR.
		Assert.assertEquals("this is the first text" +			
				FIELD_SEPARATOR +
				"this is the second text",
				new ParseableOutputFormatter(list).getOutput());
		
		// Tests a list of multiple elements
		list.addText("this is the third text");
		// The same list object gets more entries, and a new formatter is built for each check.
		// Entries keep their insertion order.
		list.addText("this is the fourth text");
		list.addText("this is the fifth text");
		Assert.assertEquals("this is the first text" +			
				FIELD_SEPARATOR + "this is the second text" +
				FIELD_SEPARATOR + "this is the third text" +
				FIELD_SEPARATOR + "this is the fourth text" +
				FIELD_SEPARATOR + "this is the fifth text",
				new ParseableOutputFormatter(list).getOutput());
		
		// Tests a list of multiple elements
		list.addText("this is the sixth text");
		list.addText("this is the seventh text");
		Assert.assertEquals("this is the first text" +			
				FIELD_SEPARATOR + "this is the second text" +
				FIELD_SEPARATOR + "this is the third text" +
				FIELD_SEPARATOR + "this is the fourth text" +
				FIELD_SEPARATOR + "this is the fifth text" +
				FIELD_SEPARATOR + "this is the sixth text" +
				FIELD_SEPARATOR + "this is the seventh text",
				new ParseableOutputFormatter(list).getOutput());

		// Tests a list that includes a very long entry
		list.addText("this is the eighth text and it is very, very, very, very, " +
				"very, very, very, very, very long");
		// Entry eight contains commas and is longer than 80 characters. The expected output keeps
		// both as they are, since only colons are escaped in this form.
		list.addText("this is the ninth text");		
		Assert.assertEquals("this is the first text" +			
				FIELD_SEPARATOR + "this is the second text" +
				FIELD_SEPARATOR + "this is the third text" +
				FIELD_SEPARATOR + "this is the fourth text" +
				FIELD_SEPARATOR + "this is the fifth text" +
				FIELD_SEPARATOR + "this is the sixth text" +
				FIELD_SEPARATOR + "this is the seventh text" +
				FIELD_SEPARATOR + "this is the eighth text and it is very, very, very, very, " +
				"very, very, very, very, very long" +
				FIELD_SEPARATOR + "this is the ninth text",
				new ParseableOutputFormatter(list).getOutput());
	}

	@Test	
	public void test_TextListWithLineFeeds() {
		
		// Tests list of elements with line separators
		OutputTextList list = new OutputTextList(0, NEW_LINE);
		list.addText("this is the first text");
		list.addText("this is the second text");		
		Assert.assertEquals("this is the first text" +			
				FIELD_SEPARATOR + "this is the second text",
				new ParseableOutputFormatter(list).getOutput());
		
		// Tests list of elements with separators that include white space
		list = new OutputTextList(0, NEW_LINE + "    ");
		list.addText("this is the first text");
		list.addText("this is the second text");
		list.addText("this is the third text");		
		Assert.assertEquals("this is the first text" +			
				FIELD_SEPARATOR + "this is the second text" +
				FIELD_SEPARATOR + "this is the third text",
				new ParseableOutputFormatter(list).getOutput());

		// The list indent of 4 is passed to the list but not to its entries, because the
		// one-argument addText builds OutputText with indent 0. The parseable output ignores
		// indentation in any case.
		list = new OutputTextList(4, NEW_LINE);
		list.addText("this is the first text");
		list.addText("this is the second text");
		list.addText("this is the third text and it is very, very, very, very, " +
				"very, very, very, very, very long");
		Assert.assertEquals("this is the first text" +			
				FIELD_SEPARATOR + "this is the second text" +
				FIELD_SEPARATOR + "this is the third text and it is very, very, very, very, " +
				"very, very, very, very, very long",
				new ParseableOutputFormatter(list).getOutput());

		list = new OutputTextList(4, NEW_LINE);
		list.addText("this is the first text");
		list.addText("this is the second text");
		list.addText("this is the third text and it is very, very, very, very, " +
				"very, very, very, very, very long");
		// setIndentation pushes the indent down to every existing entry, and the expected string
		// still has no leading spaces.
		list.setIndentation(4);
		Assert.assertEquals("this is the first text" +			
				FIELD_SEPARATOR + "this is the second text" +
				FIELD_SEPARATOR + "this is the third text and it is very, very, very, very, " +
				"very, very, very, very, very long",
				new ParseableOutputFormatter(list).getOutput());
		
		list = new OutputTextList(4, NEW_LINE);
		list.addText("this is the first text");
		list.addText("this is the second text");
		list.addText("this is the third text and it is very, very, very, very, " +
				"very, very, very, very, very long");
		list.setIndentation(4);
		// setIndentFirstLine only flags the first entry, and only when the list is non-empty. It
		// has no effect on the parseable string.
		list.setIndentFirstLine(true);
		Assert.assertEquals("this is the first text" +			
				FIELD_SEPARATOR +
				"this is the second text" +
				FIELD_SEPARATOR +
				"this is the third text and it is very, very, very, very, " +
				"very, very, very, very, very long",
				new ParseableOutputFormatter(list).getOutput());
	}

	@Test	
	public void test_SingleLineProperty() {
		
		// Tests single line property
		OutputProperty property = new OutputProperty("property", "simple value");
		// The property name is dropped. getPropertyOutput appends only the rendering of the value
		// object.
		Assert.assertEquals("simple value", new ParseableOutputFormatter(property).getOutput());
		
		property = new OutputProperty("property", "a very very very very very " +
				"very very very very very very very very very very very long value");
		Assert.assertEquals("a very very very very very " +
				"very very very very very very very very very very very long value",
				new ParseableOutputFormatter(property).getOutput());
	}

	@Test	
	public void test_MultipleLineProperty() {
		
		OutputTextList list = new OutputTextList();
		list.addText("this is the 2.1 text");
		list.addText("this is the 2.2 text");
		// When a property wraps a text list, getPropertyOutput sends it to getTextListOutput, so
		// the entries come out colon-joined and the name is still omitted.
		OutputProperty property = new OutputProperty("property", list);
		Assert.assertEquals("this is the 2.1 text" +			
				FIELD_SEPARATOR + "this is the 2.2 text",
				new ParseableOutputFormatter(property).getOutput());
		
		list = new OutputTextList(4);
		list.addText("this is the 3.1 text");
		list.addText("this is the 3.2 text, very very very very very very very very very very very very very long");
		property = new OutputProperty("property", list);
		Assert.assertEquals("this is the 3.1 text" +			
				FIELD_SEPARATOR + "this is the 3.2 text, very very very very very very very very very very very very very long" ,
				new ParseableOutputFormatter(property).getOutput());
		
		// A literal "\n" separator behaves the same as NEW_LINE here. The output is colon-joined
		// either way.
		list = new OutputTextList(4, "\n");
		list.addText("this is the 4.1 text");
		list.addText("this is the 4.2 text");
		property = new OutputProperty("property", list);
		Assert.assertEquals("this is the 4.1 text" +			
				FIELD_SEPARATOR + "this is the 4.2 text",
				new ParseableOutputFormatter(property).getOutput());
		
		list = new OutputTextList(4, "\n");
		list.addText("this is the 5.1 text");
		list.addText("this is the 5.2 text");
		list.setIndentation(4);
		list.setIndentFirstLine(true);
		property = new OutputProperty("property", list);
		Assert.assertEquals("this is the 5.1 text" +			
				FIELD_SEPARATOR + "this is the 5.2 text",
				new ParseableOutputFormatter(property).getOutput());
	}

	@Test	
	public void test_PropertiesWithOneEntry() {
		
		// Tests one line value
		OutputPropList properties = new OutputPropList();
		// A one-property list gives just that value. The name width that doProperties copies onto
		// each property plays no part in parseable output.
		properties.addProperty("first property", "simple value");
		Assert.assertEquals("simple value", new ParseableOutputFormatter(properties).getOutput());
		
		properties = new OutputPropList();
		properties.addProperty("first property", "a very very very very very " +
				"very very very very very very very very very very very long value");
		Assert.assertEquals("a very very very very very " +
				"very very very very very very very very very very very long value", 
				new ParseableOutputFormatter(properties).getOutput());
	}

	@Test	
	public void test_PropertiesWithMultipleEntries() {
		
		OutputPropList properties = new OutputPropList();
		properties.addProperty("first property", "simple value");
		
		OutputTextList list = new OutputTextList();
		list.addText("this is the 2.1 text");
		list.addText("this is the 2.2 text");
		properties.addProperty("second property", list);
		
		list = new OutputTextList(4);
		list.addText("this is the 3.1 text");
		list.addText("this is the 3.2 text, very very very very very very very very very very very very very long");
		properties.addProperty("third property", list);
		
		list = new OutputTextList(4, NEW_LINE);
		list.addText("this is the 4.1 text");
		list.addText("this is the 4.2 text");
		properties.addProperty("fourth property", list);
		
		list = new OutputTextList(4, NEW_LINE);
		list.addText("this is the 5.1 text");
		list.addText("this is the 5.2 text");
		list.setIndentation(4);
		list.setIndentFirstLine(true);
		properties.addProperty("5th property", list);
		// Five properties, three of them holding two-entry lists, flatten into one record of nine
		// colon-separated fields. A reader cannot tell where one property ends and a list entry
		// begins.
		Assert.assertEquals("simple value" +			
				FIELD_SEPARATOR + "this is the 2.1 text" +
				FIELD_SEPARATOR + "this is the 2.2 text" + 
				FIELD_SEPARATOR + "this is the 3.1 text" +
				FIELD_SEPARATOR + "this is the 3.2 text, very very very very very very very very very very very very very long" + 
				FIELD_SEPARATOR + "this is the 4.1 text" +
				FIELD_SEPARATOR + "this is the 4.2 text" + 
				FIELD_SEPARATOR + "this is the 5.1 text" +
				FIELD_SEPARATOR + "this is the 5.2 text", 
				new ParseableOutputFormatter(properties).getOutput());
	}
	
	
	@Test
	public void test_SimpleTable() {
		
		OutputTable table = new OutputTable();
		// A table with no columns and no rows gives an empty string.
		Assert.assertEquals("", new ParseableOutputFormatter(table).getOutput());

		table.addColumn("NAME", 12, true);
		table.addColumn("ID", 5, false);
		table.addColumn("COUNTRY", 20, false);
		
		// The formatter is built before any rows exist. The later assertion expects rows added
		// afterwards to appear, since doTable reads the table's rows from getInput each time it
		// runs.
		ParseableOutputFormatter formatter = new ParseableOutputFormatter(table);
		// Columns alone still give an empty string, because the parseable table output writes rows
		// only and never writes headers.
		Assert.assertEquals("", formatter.getOutput());
		
		table.addRow(new String []{"Sarah", "1111", "Ireland"});
		
		table.addRow(new String []{"Bjork", "2222", "Iceland"});
		
		// This country value is far wider than its 20-character column. Parseable output neither
		// pads, truncates nor wraps it.
		table.addRow(new String []{"Polly-Jean Harvey", "3333",
			"United Kingdom Of Great Britain and Northern Ireland"});
		
		table.addRow(new String[]{"Carla Bruni", "4444", "Italy"});
		
		// The fields of each row are joined by ":" and the rows by "\n", with no trailing newline.
		// Column widths and alignments are ignored, so for example "Sarah" is not padded to 12
		// characters.
		Assert.assertEquals("Sarah:1111:Ireland\nBjork:2222:Iceland\n" +
				"Polly-Jean Harvey:3333:United Kingdom Of Great Britain and Northern Ireland\nCarla Bruni:4444:Italy", 
				formatter.getOutput());
		
		// Setting the table indent to 4 leaves the output unchanged, because the parseable row
		// rendering never writes leading spaces.
		table.setIndentation(4);
		Assert.assertEquals("Sarah:1111:Ireland\nBjork:2222:Iceland\n" +
				"Polly-Jean Harvey:3333:United Kingdom Of Great Britain and Northern Ireland\nCarla Bruni:4444:Italy", 
				formatter.getOutput());		
	}
}
