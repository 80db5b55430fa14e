/*
 * Matches a mail message, or a list of its parts, when at least one attachment's file name fully
 * matches the include pattern and does not match the exclude pattern, ignoring case. The patterns
 * are given either as regular expressions or as wildcard masks, which buildPattern turns into one
 * alternation. The Message path gets its parts from AttachmentUtil.getAttachmentsFromMessage and
 * its names from AttachmentUtil.getFilenameFromPart, so the tested names are decoded or fallback
 * names.
 */
package oracle.odc.importprocessor.email.searchterm;

import java.io.IOException;
import java.util.List;
import java.util.regex.Pattern;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.search.SearchTerm;

import oracle.odc.importprocessor.email.util.AttachmentUtil;

/**
 * Custom SearchTerm implementation for file attachment searches.
 */
public class AttachmentTerm extends SearchTerm
{
    private static final long serialVersionUID = 1L;

    private Pattern           includePattern;
    private Pattern           excludePattern;

    /**
     * Either argument being null or empty leaves its pattern null; a null exclude pattern means no
     * name is excluded.
     */
    public AttachmentTerm( String regexIncludePattern, String regexExcludePattern )
    {
        if( regexIncludePattern != null && !regexIncludePattern.isEmpty() )
            includePattern = Pattern.compile( regexIncludePattern, Pattern.CASE_INSENSITIVE );
        if( regexExcludePattern != null && !regexExcludePattern.isEmpty() )
            excludePattern = Pattern.compile( regexExcludePattern, Pattern.CASE_INSENSITIVE );
    }

    public AttachmentTerm( String filenameIncludeMask, String filenameExcludeMask, char[] delimeterChars )
    {
        includePattern = buildPattern( filenameIncludeMask, delimeterChars );
        excludePattern = buildPattern( filenameExcludeMask, delimeterChars );
    }

    /**
     * Turns a wildcard mask into a case-insensitive regex. Spaces are removed and the mask is
     * split on any delimiter char. Every non-alphanumeric char is backslash-escaped, then an
     * escaped ? becomes . and an escaped * becomes .*. Example with ';': "*.pdf; a?.txt" becomes
     * ".*\.pdf|a.\.txt".
     */
    private Pattern buildPattern( String filenameMask, char[] delimeterChars )
    {
        // Build splitter pattern
        String delimiters = "[";
        // Each delimiter is escaped so that chars such as ']' or '-' are taken literally inside
        // the character class.
        for( char ch : delimeterChars )
            delimiters += "\\" + ch;
        delimiters += "]";

        // Split the filename mask into multiple filename patterns
        String[] masks = filenameMask.replace(" ", "").split( delimiters );
        filenameMask = "";

        // Build the regex pattern for single filename
        for( String mask : masks )
        {
            // Add the alternation separator
            if( !filenameMask.isEmpty() )
                filenameMask += "|";
            // If it contains non-alphanumeric, escape it with backslash.
            mask = mask.replaceAll( "([^a-zA-Z0-9])", "\\\\$1" );
            // Replace the backslashed ? with .
            mask = mask.replace( "\\?", "." );
            // Replace the backslashed * with .*
            mask = mask.replace( "\\*", ".*" );
            // Append the mask
            filenameMask += mask.trim();
        }

        Pattern pattern = Pattern.compile( filenameMask, Pattern.CASE_INSENSITIVE );

        return pattern;
    }

    /**
     * SearchTerm entry point: a MessagingException from matches is printed and the message counts
     * as not matching.
     */
    public boolean match( Message msg )
    {
        boolean matches = false;
        try
        {
            matches = matches( msg );
        }
        catch( MessagingException e )
        {
            e.printStackTrace();
        }

        return matches;
    }

    public boolean matches( Message msg ) throws MessagingException
    {
        boolean filenameMatches = false;

        try
        {
            List<Part> attachmentParts = AttachmentUtil.getAttachmentsFromMessage( msg );
            // The loop stops at the first name that passes both patterns, so true means some
            // attachment qualified. A name that passes include but hits exclude sets the flag back
            // to false, and the search goes on.
            for( Part attachmentPart : attachmentParts )
            {
                // Get the part name.
                String filename = AttachmentUtil.getFilenameFromPart( attachmentPart );
                if( filename != null )
                {
                    // Check the include pattern.
                    filenameMatches = includePattern != null && includePattern.matcher( filename ).matches();
                    if( filenameMatches )
                    {
                        // Check the exclude pattern if there's any.
                        if( excludePattern != null )
                            filenameMatches = !excludePattern.matcher( filename ).matches();
                        if( filenameMatches )
                            break;
                    }
                }
            }
        }
        catch( IOException ex )
        {
            // An IOException from reading the content is wrapped, so callers see only
            // MessagingException.
            throw new MessagingException( null, ex );
        }

        return filenameMatches;
    }

    /**
     * Same test as matches(Message), for parts already extracted, so the message content is not
     * read again.
     */
    public boolean matches( List<Part> attachmentParts ) throws MessagingException
    {
        boolean filenameMatches = false;

        try
        {
            for( Part attachmentPart : attachmentParts )
            {
                // Get the part name.
                String filename = AttachmentUtil.getFilenameFromPart( attachmentPart );
                if( filename != null )
                {
                    // Check the include pattern.
                    filenameMatches = includePattern != null && includePattern.matcher( filename ).matches();
                    if( filenameMatches )
                    {
                        // Check the exclude pattern if there's any.
                        if( excludePattern != null )
                            filenameMatches = !excludePattern.matcher( filename ).matches();
                        if( filenameMatches )
                            break;
                    }
                }
            }
        }
        catch( IOException ex )
        {
            throw new MessagingException( null, ex );
        }

        return filenameMatches;
    }
}
