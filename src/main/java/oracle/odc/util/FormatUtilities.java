/*
 * Builds java.text formatters from a locale and a format name, and parses loosely written
 * booleans. The two factories map the named constants to JDK styles and fall back to a default for
 * null or empty names. Any other text is treated as a pattern, and a null locale becomes the JVM
 * default. The class holds no state and returns a new formatter on each call, so the methods need
 * no call order.
 */
package oracle.odc.util;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public final class FormatUtilities {

    //
    // FIELD format types defined for conversions.
    //
    public static final String SHORT_DATE  = "Short Date";
    /**
     * Names are compared with case-sensitive equals, so medium date is not recognized and goes to
     * SimpleDateFormat as a pattern, which rejects unknown letters with IllegalArgumentException.
     */
    public static final String MEDIUM_DATE = "Medium Date";
    public static final String LONG_DATE   = "Long Date";
    public static final String SHORT_TIME  = "Short Time";
    public static final String MEDIUM_TIME = "Medium Time";
    public static final String LONG_TIME   = "Long Time";
    public static final String GENERAL_NUMBER   = "General Number";
    public static final String FIXED_NUMBER     = "Fixed Number";
    public static final String STANDARD_NUMBER  = "Standard Number";
    public static final String CURRENCY         = "Currency";

	//
	// Apply formatting rules to the output of a date field.
	// Returns a DateFormat object.
	//
	public static DateFormat createDateFormat( Locale locale, String formatText )
	{
		//***************************
		//Common variable declaration
		//***************************
		// object to return
		DateFormat returnFormat = null;

        if (locale == null)
        {
            locale = Locale.getDefault();
        }

		// use SHORT DATE if format is NULL or empty
		if ( ( formatText == null ) || ( formatText.length() == 0 ) )
		{
			// A null or empty format gives the same SHORT date style as SHORT_DATE; the time names
			// give time-only formatters.
			returnFormat = DateFormat.getDateInstance( DateFormat.SHORT, locale );
		}
		else if ( formatText.equals( SHORT_DATE ) )
		{
			returnFormat = DateFormat.getDateInstance( DateFormat.SHORT, locale );
		}
		else if ( formatText.equals( MEDIUM_DATE ) )
		{
			returnFormat = DateFormat.getDateInstance( DateFormat.MEDIUM, locale );
		}
		else if ( formatText.equals( LONG_DATE ) )
		{
			returnFormat = DateFormat.getDateInstance( DateFormat.LONG, locale );
		}
		else if ( formatText.equals( SHORT_TIME ) )
		{
			returnFormat = DateFormat.getTimeInstance( DateFormat.SHORT, locale );
		}
		else if ( formatText.equals( MEDIUM_TIME ) )
		{
			returnFormat = DateFormat.getTimeInstance( DateFormat.MEDIUM, locale );
		}
		else if ( formatText.equals( LONG_TIME ) )
		{
			returnFormat = DateFormat.getTimeInstance( DateFormat.LONG, locale );
		}
		else
		{
			// Other text is a SimpleDateFormat pattern such as HH:mm, with names localized by
			// locale; a malformed pattern throws IllegalArgumentException.
			returnFormat = new SimpleDateFormat( formatText, locale );
		}
        return returnFormat;
	}

	//
	// Apply formatting rules to the output of a number field.
	// Returns a NumberFormat object. (DecimalFormat if the pattern is specified,
	// else a NumberFormat object.)
	//
	public static NumberFormat createNumberFormat( Locale locale, String formatText )
	{
		//***************************
		//Common variable declaration
		//***************************
		// Object to return
		NumberFormat returnFormat = null;

        if (locale == null)
        {
            locale = Locale.getDefault();
        }

		// Default number format
		if ( (formatText == null) || (formatText.length() == 0) )
		{
			// The default and GENERAL_NUMBER keep the locale's fraction-digit defaults but drop
			// grouping, so in Locale.US 1234.5 prints as 1234.5.
			returnFormat = NumberFormat.getNumberInstance( locale );
			returnFormat.setGroupingUsed( false );
		}
		else if ( formatText.equals( GENERAL_NUMBER ) )
		{
			returnFormat = NumberFormat.getNumberInstance( locale );
			returnFormat.setGroupingUsed( false );
		}
		else if ( formatText.equals( FIXED_NUMBER ) )
		{
			// FIXED_NUMBER pins exactly two decimals and leaves grouping as the locale instance
			// sets it, whereas STANDARD_NUMBER forces grouping on. In Locale.US 1234.5 prints as
			// 1,234.50 and 0.125 rounds half-even to 0.12.
			returnFormat = NumberFormat.getNumberInstance( locale );
			returnFormat.setMaximumFractionDigits( 2 );
			returnFormat.setMinimumFractionDigits( 2 );
		}
		else if ( formatText.equals( STANDARD_NUMBER ) )
		{
			returnFormat = NumberFormat.getNumberInstance( locale );
			returnFormat.setGroupingUsed( true );
			returnFormat.setMaximumFractionDigits( 2 );
			returnFormat.setMinimumFractionDigits( 2 );
		}
		else if ( formatText.equals( CURRENCY ) )
		{
			returnFormat = NumberFormat.getCurrencyInstance( locale );
		}
		else
		{
			// The locale's symbols apply to custom patterns, so #,##0.00 prints 1234.5 as 1.234,50
			// under Locale.GERMANY; an invalid pattern throws IllegalArgumentException.
			returnFormat = new DecimalFormat(formatText, new DecimalFormatSymbols(locale));
		}
		return returnFormat;
	}

    /**
	 * Parses the text as a Boolean value. Acceptable values are those matching the text:
	 * <ul>
	 *   <li>'0' or '1',</li>
	 *   <li>"OFF" or "ON",</li> 
	 *   <li>"TRUE" or "FALSE", (case-insensitive)</li>
	 *   <li>"YES" or "NO" (case-insensitive),</li>
	 *   <li>'T' or 'F' (case-insensitive),</li>
	 *   <li>'Y' or 'N' (case-insensitive).</li>
     * </ul>
     * If the source text is null, empty or matches none of the above, FALSE is assumed.
     * <p>
     * The following conditions apply to the text:</p>
     * <ul>
     *   <li>Leading and trailing spaces are ignored.</li>
     *   <li>No internal spacing is allowed between characters.</li>
     * </ul>
     *
     * @param text The source text to be parsed.
     * @return the parsed Boolean (TRUE or FALSE).
     */
    public static Boolean parseBoolean(String text)
    {
    	// Passing FALSE as the default makes null or blank text return FALSE.
    	return FormatUtilities.parseBoolean(text, Boolean.FALSE);
    }

    
    /**
     * Parses the text as a Boolean value. Acceptable values are those matching the text:
	 * <ul>
	 *   <li>'0' or '1',</li>
	 *   <li>"OFF" or "ON",</li> 
	 *   <li>"TRUE" or "FALSE", (case-insensitive)</li>
	 *   <li>"YES" or "NO" (case-insensitive),</li>
	 *   <li>'T' or 'F' (case-insensitive),</li>
	 *   <li>'Y' or 'N' (case-insensitive).</li>
     * </ul>
     * Non-empty text that matches none of the above is parsed as FALSE.
     *
     * @param text The source text to be parsed.
     * @param defaultValue The value to be returned if the source text is null or empty.
     * @return the parsed Boolean (TRUE or FALSE), or defaultValue.
     */
    public static Boolean parseBoolean(String text, Boolean defaultValue)
    {
		// value stays null until a rule matches, which is how the default ends up used only for
		// null or blank text.
		Boolean value = null;
		if (text != null)
		{
			text = text.trim();
			int len = text.length();
			if (len > 0)
			{
				//
				// Check for a integer-formatted boolean value.
				//
				if (Character.isDigit(text.charAt(0)))
				{
					try
					{
						Integer nval = Integer.valueOf(text);
						if (nval.intValue() == 0)
							value = Boolean.FALSE;
						else if (nval.intValue() == 1)
							value = Boolean.TRUE;
					}
					catch (NumberFormatException e)
					{
						// Intentionally ignored, check for string-formatted boolean.
					}
				}

				//
				// Check for one of the string-formatted boolean values.
				//
				if (value == null)
				{
					// Only TRUE, YES, ON, T and Y give TRUE; OFF, NO, F, N and any misspelling
					// give FALSE, so non-blank text never reaches the default. "  yes " trims to
					// yes and returns TRUE.
					String upperText = text.toUpperCase();
					value = (upperText.equals("TRUE") || upperText.equals("YES") ||
							 upperText.equals("ON")   || upperText.equals("T") ||
							 upperText.equals("Y")
							 ) ? Boolean.TRUE : Boolean.FALSE;
				}
			}
		}
		// The default is returned as given, so a null default yields null for null or blank text.
		if (value == null)
			value = defaultValue;
        return value;
    }

	/**
	 * The FormatUtilities is a aggregate of methods and cannot be instantiated.
	 */
    private FormatUtilities()
	{

	}
}
