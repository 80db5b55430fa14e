/*
 * Static and per-instance helpers shared by the administration pages. They hold string constants
 * naming bindings and page parameters, resource bundles loaded on first use in the user's locale,
 * number and date checks, escaping of delete-confirmation text, JSF component-tree searches, EL
 * evaluation, and client-side scripts that show or hide popups, set focus or reload the page. Each
 * instance bundle getter reads the locale from the session PreferenceManager on its first call and
 * keeps the bundle from then on. isDate and parseDateFromString share one static list of
 * DateFormat candidates that is built on first use and tried in order. Most static methods read
 * FacesContext.getCurrentInstance(), so they only work inside a JSF request.
 */
package oracle.dc.admin.view;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javax.el.ELContext;
import javax.el.ExpressionFactory;
import javax.el.MethodExpression;
import javax.el.ValueExpression;
import javax.faces.application.Application;
import javax.faces.component.UIComponent;
import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.faces.model.SelectItem;

import oracle.dc.admin.view.preference.PreferenceManager;
import oracle.dc.admin.view.workspace.WorkspacesManager;

import org.apache.myfaces.trinidad.render.ExtendedRenderKitService;
import org.apache.myfaces.trinidad.util.Service;

/***************************************************************
                Adminstration Utilities Library
*****************************************************************/
public class AdminUtil implements Serializable{
  @SuppressWarnings("compatibility:3275961290378073997")
  private static final long serialVersionUID = 1L;

  /******************************************************************************************************
   *  WORKSPACES 
   *******************************************************************************************************/
    
  /* Workspaces Tab & Editing or Creating Individual workspaces */
  /*bindings names */
  public static final String PARAM_WORKSPACEID = "workspaceID";
  public static final String PARAM_CURRWORKSPACE = "currWorkspace";
  public static final String PARAM_CURRPROFILE = "CurrProfile";
  public static final String PARAM_PROFILENAMES = "ProfileNames";
  public static final String PARAM_SELECTEDPROFILENAME = "SelectedProfileName";
  public static final String PARAM_CURRLOOKUP = "currLookup";
  public static final String PARAM_CURRCOMMITPROFILE = "currCommitProfile";
  public static final String PARAM_COMMITPROFILENAMES = "commitprofilenames";
  
  /* Sources Tab */  
  public static final String PARAM_CURRSOURCE = "currentSourceEntity";
  public static final String PARAM_CURRDRIVER = "currDriver";
  public static final String PRAM_CURRDBSOURCE = "currSource";
  public static final String PARAM_EDITSOURCENAME = "editSourceName"; //name of the source selected to edit
  public static final String PARAM_ALLSOURCENAMES = "allSourceNames"; //returns an array of map of all the source names
  
  /*Link profile Tab */
  public static final String PARAM_CURRLINKPROFILE = "currLinkProfile";
  public static final String PARAM_LINKPROFILENAMES = "allLinkProfileNames";
  public static final String PARAM_CURRLINKPROFILENAME="currLinkProfileName";

  /* Jobs Tab */
  /* To add and Edit rendition jobs :*/
  public static final String PARAM_CURRJOB = "currJob";
  public static final String PARAM_CURRCOVERPAGE = "currCoverPage";
  public static final String PARAM_ALLJOBNAMES = "jobNames";
  public static final String PARAM_ORIGJOBNAME = "originalJobName";
  
  /*Cover Pages */
  public static final String PARAM_ALLCOVERPAGENAMES = "coverPageNames";
  public static final String PARAM_ORIGCOVERPAGENAME="originalName";
  
  /*Xslt Tranformation Jobs */
  public static final String PARAM_XSLT_CURRJOB = "currJob";
  /**
   * The XSLT job keys hold the same strings as PARAM_CURRJOB, PARAM_ALLJOBNAMES and
   * PARAM_ORIGJOBNAME, so rendition jobs and XSLT jobs read and write the same binding names.
   */
  public static final String PARAM_XSLT_ALLJOBNAMES = "jobNames";
  public static final String PARAM_XSLT_ORIGJOBNAME = "originalJobName";
  
  public static final String PARAM_TASKFLOWDIRTY="status";

  /*Parameters for ADF FORCE RELOAD */
  public static final String ATTRIB_FORCERELOAD = "isReloadData";

  //Drivers for source & Profile Tabs
  public static final String DRIVER_CAPTURE = "Document Capture";
  public static final String DRIVER_DB = "Database";
    
  //Date format.
  private static DateFormat[] allowedFormats = new DateFormat[0];
  /**
   * getDateSeparator checks these in this order. getAllowedEntryFormats then copies every
   * date-bearing pattern once for each separator here that differs from the locale's own.
   */
  private static final String[] dateSeparators = { "/", "-", "." };

  public static final String EMAIL_VALIDATE_REGEX = 
      "[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,4}";
    
  /**
   * Created on the first getLogger call and shared by every caller. It is named after
   * WorkspacesManager, so all messages land under that logger name.
   */
  private static Logger logger;
  //Message resources
  private static ResourceBundle logResources;
  /**
   * The bundle fields are transient, so a deserialized instance starts with them null and each
   * getter loads its bundle again on the next call.
   */
  private transient ResourceBundle csBundle;
  private transient ResourceBundle ipmBundle;
  private transient ResourceBundle docsBundle;
  private transient ResourceBundle recBundle;
  private transient ResourceBundle impBundle;
  private transient ResourceBundle dcBundle;
  private transient ResourceBundle msgBundle;
  private transient ResourceBundle wsBundle;
  private transient ResourceBundle xslTransformationJobBundle;
 
  public AdminUtil() {
    super();
  }

  //used to make the the delete message xss safe
  public static String formatDeleteMessage(String message){
      // Null and empty input come back unchanged, so a caller can still get null back.
      if(message == null || message.isEmpty()){
          return message;
      }
      // The input length is only the starting capacity, since every escaped character grows the
      // text.
      StringBuilder escaped = new StringBuilder(message.length());
      char c;
      for(int i=0;i<message.length();i++){
          c = message.charAt(i);
          // Each of the five HTML-special characters becomes its entity and every other character
          // is copied as it is.
          switch(c){
          case '<':
              escaped.append("&lt;");
              break;
          case '>':
              escaped.append("&gt;");
              break;
          case '\'':
              escaped.append("&#39;");
              break;
          case '\"':
              escaped.append("&quot;");
              break;
          case '&':
              escaped.append("&amp;");
              break;
          default: 
              escaped.append(c);
          }
      }
      // These replacements run after escaping, so the tags they add are not escaped themselves.
      // The marker characters are never escaped, so the markers still match. For example, "Delete
      // <x>?\n!bold!Sure!/bold!" becomes "Delete &lt;x&gt;?<br/><b>Sure</b>".
      return escaped.toString().replace("!bold!","<b>").replace("!/bold!","</b>").replace("\n","<br/>");
  }
    
  /**
   * Takes the locale kept in the session's PreferenceManager, not the browser request locale that
   * isNumeric and isFloat use.
   */
  private Locale getPreferenceLocale() {
    PreferenceManager preferences =
      PreferenceManager.getSessionBean();
    return preferences.getLocale();
  }

  /**
   * Like every bundle getter below, this loads the bundle once per instance, with the locale
   * current at the first call. A later change of locale in the preferences is not seen until the
   * field is null again.
   */
  public ResourceBundle getImpBundle() {
    if (impBundle == null)
      impBundle =
          ResourceBundle.getBundle("oracle.dc.admin.resources.admin.impMessageBundle",
                                   getPreferenceLocale());
    return impBundle;
  }
    
  /**
   * Loads the rec message bundle in the preference locale on the first call and reuses it
   * afterwards.
   */
  public ResourceBundle getRecBundle() {
    if (recBundle == null)
      recBundle =
          ResourceBundle.getBundle("oracle.dc.admin.resources.admin.recMessageBundle",
                                   getPreferenceLocale());
    return recBundle;
  }
    
  /**
   * Loads dcMessageBundle. getDcBundle loads the similarly named dcMsgBundle, so the two getters
   * return different bundles.
   */
  public ResourceBundle getMsgBundle() {
    if (msgBundle == null)
      msgBundle =
          ResourceBundle.getBundle("oracle.dc.admin.resources.admin.dcMessageBundle",
                                   getPreferenceLocale());
    return msgBundle;
  }
    

  /**
   * Loads the content-server commit bundle on the first call and caches it in csBundle.
   */
  public ResourceBundle getCsBundle() {
    if (csBundle == null)
      csBundle =
          ResourceBundle.getBundle("oracle.dc.admin.resources.admin.dcCommitContentServerBundle",
                                   getPreferenceLocale());
    return csBundle;
  }
    
  /**
   * Loads the dcCommitDocs bundle on the first call and caches it in docsBundle.
   */
  public ResourceBundle getDocsBundle() {
    if (docsBundle == null)
      docsBundle =
          ResourceBundle.getBundle("oracle.dc.admin.resources.admin.dcCommitDocs",
                                   getPreferenceLocale());
    return docsBundle;
  }
   
  /**
   * Loads the IPM commit bundle on the first call and caches it in ipmBundle.
   */
  public ResourceBundle getIpmBundle() {
    if (ipmBundle == null)
      ipmBundle =
          ResourceBundle.getBundle("oracle.dc.admin.resources.admin.dcCommitIPMBundle",
                                   getPreferenceLocale());
    return ipmBundle;
  }
    
  /**
   * Loads dcMsgBundle, which is not the dcMessageBundle returned by getMsgBundle.
   */
  public ResourceBundle getDcBundle() {
    if (dcBundle == null)
      dcBundle =
          ResourceBundle.getBundle("oracle.dc.admin.resources.admin.dcMsgBundle",
                                   getPreferenceLocale());
    return dcBundle;
  }
    
  /**
   * Loads the workspace-editing bundle on the first call and caches it in wsBundle.
   */
  public ResourceBundle getWSBundle(){
    if (wsBundle == null)
        wsBundle = ResourceBundle.getBundle("oracle.dc.admin.resources.admin.editWorkspaceBundle", getPreferenceLocale());
    return wsBundle;
  }

    /**
     * Loads the XSL transformation bundle on the first call and caches it in
     * xslTransformationJobBundle.
     */
    public ResourceBundle getXslTransformationJobBundle() {
        if (xslTransformationJobBundle == null)
            xslTransformationJobBundle =
                ResourceBundle.getBundle("oracle.dc.admin.resources.admin.dcXslTransformationBundle", getPreferenceLocale());
        return xslTransformationJobBundle;
    }

    /**
     * Determines if a string is an integer. 
     * Does locale-specific equivalent of other locale integer string.
     * Checks to completely consume string, not match prefix.
     *
     * @param input The string to check if is an integer.
     * @return True or False
     */
    public static boolean isNumeric(String input) {
      
      // Uses the locale of the current HTTP request, so the grouping and sign symbols follow the
      // browser and not the saved preference. The input must not be null.
      Locale inLocale = FacesContext.getCurrentInstance().getExternalContext().getRequestLocale();
      
      // An integer instance parses whole numbers only, so parsing stops at the decimal separator.
      NumberFormat intFormat =
        NumberFormat.getIntegerInstance(inLocale);   
      ParsePosition pp = new ParsePosition(0); 
      // Parsing with a ParsePosition throws no exception. It only moves the index past the
      // characters it used, and the parsed value is thrown away.
      intFormat.parse(input, pp); 
      // The result is true only when the whole string was used. In English, "1,234" moves the
      // index to 5 and passes, "1.5" stops at 1 and fails, and "12a" stops at 2 and fails. An
      // empty string leaves the index at 0, equal to its length, so it returns true.
      if (pp.getIndex() == input.length())
          return true;
      else
          return false;  
    }

    /**
     * Determines if the whole string parses as a number in the request locale.
     *
     * @param input The string to check.
     * @return True or False
     */
    public static boolean isFloat(String input) {
      
      // Uses the request locale as isNumeric does, so "1,5" passes under a German request and
      // "1.5" passes under an English one.
      Locale inLocale = FacesContext.getCurrentInstance().getExternalContext().getRequestLocale();
      
      NumberFormat format =
        NumberFormat.getNumberInstance(inLocale);   
      ParsePosition pp = new ParsePosition(0); 
      format.parse(input, pp); 
      // The check is whole-string, as in isNumeric. "3.2x" stops at 3 and fails, and an empty
      // string returns true.
      if (pp.getIndex() == input.length())
          return true;
      else
          return false;  
    }

    /*
    * Returns true if the date string is valid for one of the supported date formats.
    * 
    * @param dateText
    * @return 
    */
    public static boolean isDate(String dateText) {
      // Null or empty text is rejected before any format is tried.
      if (dateText == null || dateText.length() == 0) return false;
      Date date = null;
      // The formats are tried in list order and the first one that parses decides.
      // DateFormat.parse(String) only needs to parse from the start of the text, so this is not a
      // whole-string check like the one in isNumeric.
      DateFormat[] formats = getAllowedEntryFormats();
      for (DateFormat format : formats) {
        try {
          synchronized (format) {
            date = format.parse(dateText);
          }
          return true;
        }
        catch (ParseException e) {
          // we will try the next one.
        }
      }
      return false;
    }


    /**
     * Returns date parsed from a string containing formated date information.
     *
     * @param dateText the date text
     * @return date or null if not parsable from string
     */
    public static Date parseDateFromString(String dateText) {
      // Follows the same search as isDate but returns the Date from the first matching format. It
      // returns null when nothing matches or when the text is null or empty.
      if (dateText == null || dateText.length() == 0) return null;
      Date date = null;
      DateFormat[] formats = getAllowedEntryFormats();
      for (DateFormat format : formats) {
        try {
          synchronized (format) {
            date = format.parse(dateText);
          }
          return date;
        }
        catch (ParseException e) {
          // we will try the next one.
        }
      }
      return null;
    }

    /**
     * A very tough way of finding all possible
     * permutations for date and times a user can enter for locale against
     * different built in date time formats.
     *
     * @return Array of allowed formats.
     */

    private static synchronized DateFormat[] getAllowedEntryFormats() {
      // Once built, the static array is returned to every caller from then on. Its patterns come
      // from the JVM default locale, not from the request or preference locale.
      if (allowedFormats.length > 0) return allowedFormats;
      ArrayList<DateFormat> formats = new ArrayList<DateFormat>();

      // Short date formats
      int dateStartingIndex = formats.size();
      // The list is empty here, so dateStartingIndex is 0. Everything added from here up to
      // dateEndingIndex contains a date part and is later copied with other separators.
      addShortDateFormats(formats, DateFormat.getDateInstance(DateFormat.SHORT), false);
      // The medium, long and full date styles are added as they are. Only short styles get the
      // extra four-digit-year copy from addShortDateFormats.
      formats.add(DateFormat.getDateInstance(DateFormat.MEDIUM));
      formats.add(DateFormat.getDateInstance(DateFormat.LONG));
      formats.add(DateFormat.getDateInstance(DateFormat.FULL));

      // Short date short time formats
      addShortDateFormats(formats, DateFormat.getDateTimeInstance(DateFormat.SHORT,
                                                       DateFormat.SHORT), true);
      // For each time style, the short date goes through addShortDateFormats to get both year
      // widths. The other date styles go through addTimeFormats, which adds a 24-hour copy when
      // the pattern has an AM/PM marker.
      addTimeFormats(formats, DateFormat.getDateTimeInstance(DateFormat.MEDIUM,
                                                        DateFormat.SHORT));
      addTimeFormats(formats, DateFormat.getDateTimeInstance(DateFormat.LONG,
                                                        DateFormat.SHORT));
      addTimeFormats(formats, DateFormat.getDateTimeInstance(DateFormat.FULL,
                                                        DateFormat.SHORT));

      // Short date medium time formats
      addShortDateFormats(formats, DateFormat.getDateTimeInstance(DateFormat.SHORT,
                                                       DateFormat.MEDIUM), true);
      addTimeFormats(formats, DateFormat.getDateTimeInstance(DateFormat.MEDIUM,
                                                        DateFormat.MEDIUM));
      addTimeFormats(formats, DateFormat.getDateTimeInstance(DateFormat.LONG,
                                                        DateFormat.MEDIUM));
      addTimeFormats(formats, DateFormat.getDateTimeInstance(DateFormat.FULL,
                                                        DateFormat.MEDIUM));

      // Short date long time formats
      addShortDateFormats(formats, DateFormat.getDateTimeInstance(DateFormat.SHORT,
                                                       DateFormat.LONG), true);
      addTimeFormats(formats, DateFormat.getDateTimeInstance(DateFormat.MEDIUM,
                                                        DateFormat.LONG));
      addTimeFormats(formats, DateFormat.getDateTimeInstance(DateFormat.LONG,
                                                        DateFormat.LONG));
      addTimeFormats(formats, DateFormat.getDateTimeInstance(DateFormat.FULL,
                                                        DateFormat.LONG));

      // Short date full time formats
      addShortDateFormats(formats, DateFormat.getDateTimeInstance(DateFormat.SHORT,
                                                       DateFormat.FULL), true);
      addTimeFormats(formats, DateFormat.getDateTimeInstance(DateFormat.MEDIUM,
                                                        DateFormat.FULL));
      addTimeFormats(formats, DateFormat.getDateTimeInstance(DateFormat.LONG,
                                                        DateFormat.FULL));
      addTimeFormats(formats, DateFormat.getDateTimeInstance(DateFormat.FULL,
                                                        DateFormat.FULL));
      
      // Marks the last date-bearing format, so the time-only formats added next are left out of
      // the separator copies.
      int dateEndingIndex = formats.size() - 1;

      // Time only formats
      addTimeFormats(formats, DateFormat.getTimeInstance(DateFormat.SHORT));
      // Time-only formats also get 24-hour copies. They are placed after dateEndingIndex so that
      // only date patterns are rewritten with other separators.
      addTimeFormats(formats, DateFormat.getTimeInstance(DateFormat.MEDIUM));
      addTimeFormats(formats, DateFormat.getTimeInstance(DateFormat.LONG));
      addTimeFormats(formats, DateFormat.getTimeInstance(DateFormat.FULL));

      // Additional date formats
      String dateSep = getDateSeparator();
      // Every date-bearing pattern is copied once with each other separator. Under a default
      // locale whose short date is "M/d/yy", each pattern containing "/" gets "-" and "."
      // versions, such as "M-d-yy" and "M.d.yy". Patterns without "/" are added again unchanged.
      for (int sepIndex = 0; sepIndex < dateSeparators.length; sepIndex++) {
         if (!dateSep.equals(dateSeparators[sepIndex]))
         for (int formatIndex=dateStartingIndex; formatIndex <= dateEndingIndex; formatIndex++) {
    
              // The cast relies on the JDK factories returning SimpleDateFormat. String.replace
              // swaps every literal occurrence of the separator in the pattern.
              String pattern = ((SimpleDateFormat) formats.get(formatIndex)).toPattern();
              String newPattern = pattern.replace(dateSep, dateSeparators[sepIndex]);
              formats.add(new SimpleDateFormat(newPattern));
           }
      }

      // The array is sized exactly, so toArray fills it and returns that same array.
      // allowedFormats now holds the full list, and the length check at the top returns it on
      // later calls.
      allowedFormats = new DateFormat[formats.size()];
      return formats.toArray(allowedFormats);
    }

    /**
     * this will add the short date format pattern. If it ends with a yy not yyyy the it will
     * add the long date format also.
     *
     * @param formats
     * @param dateFormat
     * @param includesTime
     */   
    private static void addShortDateFormats(ArrayList<DateFormat> formats,
                                     DateFormat dateFormat, boolean includesTime) {
      // When the format has a time part it goes through addTimeFormats, so a 24-hour copy is added
      // as well.
      if (includesTime) 
        addTimeFormats(formats, dateFormat);
      else
        formats.add(dateFormat);
      String pattern = ((SimpleDateFormat) dateFormat).toPattern();

      // A pattern without "yyyy" gets a copy with every "yy" widened, so "M/d/yy" also yields
      // "M/d/yyyy" and both "3/4/21" and "3/4/2021" parse.
      if (pattern.indexOf("yyyy") == -1){
          DateFormat longYearFormat;
          longYearFormat = new SimpleDateFormat(pattern.replaceAll("yy", "yyyy"));
          if(includesTime)
              addTimeFormats(formats, longYearFormat);
          else
              formats.add(longYearFormat);
      }
            
    }
    /**
     * The given format is always added. A second, 24-hour copy is added only when the pattern
     * contains 'a', the AM/PM marker letter.
     */
    private static void addTimeFormats(ArrayList<DateFormat> formats, DateFormat timeFormat) {
      formats.add( timeFormat);
      String pattern = ((SimpleDateFormat) timeFormat).toPattern();

      if (pattern.indexOf('a') > -1) {
        // Trace for "M/d/yy h:mm a": replacing 'a' gives "M/d/yy h:mm  ", removing the double
        // space gives "M/d/yy h:mm", and changing 'h' to 'H' gives "M/d/yy H:mm". As a result
        // "3/4/21 15:30" also parses.
        String newPattern = pattern.replaceAll("a", " ");
        newPattern = newPattern.replaceAll("  ", "");
        newPattern = newPattern.replaceAll("h", "H");            
        formats.add(new  SimpleDateFormat(newPattern));
      }
    }


    /**
     * Formats today's date in the default locale's short style and returns the first separator
     * from dateSeparators found in it. For example, "3/14/24" yields "/".
     */
    private static String getDateSeparator() {
      int sepIndex;
      String separator = null;
      // Checking the current short date for a separator, parsing on it.
      DateFormat shortDate = DateFormat.getDateInstance(DateFormat.SHORT);
      String date = shortDate.format(new Date());
      for (sepIndex = 0; sepIndex < dateSeparators.length; sepIndex++) {
        if (date.indexOf(dateSeparators[sepIndex]) > -1) {
          separator = dateSeparators[sepIndex];
          break;
        }
      }

      // If a separator was not found in a non-parsed date, grab the first char
      // that is not a number.
      if (separator == null) {
        char ch;
        for (sepIndex = 0; sepIndex < date.length(); sepIndex++) {
          ch = date.charAt(sepIndex);
          if (!Character.isDigit(ch)) {
            separator = Character.toString(ch);
            break;
          }
        }
      }

      return separator;
    }
    
    /**
     * Builds the "none" choice for select lists, with an empty-string value and the LIT_NONE label
     * from the dcMessageBundle bundle. ResourceBundle.getString throws MissingResourceException if
     * that key is absent.
     */
    public SelectItem getNoneItem(){
        String noneLit = getMsgBundle().getString("LIT_NONE");
        return new SelectItem("",noneLit);
    }
    
    /**
     * Queues a script that runs in the browser after the response renders. popupID is placed
     * inside the script as the id to look up on the client page, so it must be the client id, such
     * as the one getPopupID returns.
     */
    public static void closePopUp(String popupID){
      FacesContext facesContext = FacesContext.getCurrentInstance();
      ExtendedRenderKitService service =
      Service.getRenderKitService(facesContext,
                                                            ExtendedRenderKitService.class);
      service.addScript(facesContext, "AdfPage.PAGE.findComponent('"+popupID+"').hide();");
    }
    
    /**
     * Mirrors closePopUp but calls show() on the client component with that id.
     */
    public static void showPopUp(String popupID){
      FacesContext facesContext = FacesContext.getCurrentInstance();
      ExtendedRenderKitService service =
      Service.getRenderKitService(facesContext,
                                                            ExtendedRenderKitService.class);
      service.addScript(facesContext, "AdfPage.PAGE.findComponent('"+popupID+"').show();");
    }
    
    /**
     * Finds the component by its server-side id starting at the view root and returns its client
     * id, which includes any naming-container prefixes. If no component has that id, the null
     * result makes getClientId throw NullPointerException.
     */
    public static String getPopupID(String id){
    
        FacesContext facesContext = FacesContext.getCurrentInstance();
        UIComponent root = facesContext.getViewRoot();
        UIComponent component = findComponent(root, id);          
        String clientID;
        clientID = component.getClientId(facesContext);
        return clientID;
    }

    /**
     * Search the component tree for a UIComponent with the specified id 
     * starting at the view root.
     * @param id : id to search for.
     * @return : the located UIComponent (or null).
     */
    public static UIComponent findComponent(String id) {
        FacesContext facesContext = FacesContext.getCurrentInstance();
        UIComponent root = facesContext.getViewRoot();
        // Delegates to the private recursive overload, so the search is depth-first on plain ids
        // and returns null when nothing matches.
        return findComponent(root, id);
    }
    
    /**
     * The search is depth-first, in the order getFacetsAndChildren returns facets and children.
     * base is tested first, then each child, then the child's own subtree, and the first component
     * whose attribute map contains the key is returned.
     */
    public static UIComponent findComponentWithAttribute(UIComponent base, 
                     String attributeName){
        
        Map<String, Object> att = base.getAttributes();
        if(att.containsKey(attributeName)){
            return base;
        }
        UIComponent kid = null;
        UIComponent result = null;
        Iterator kids = base.getFacetsAndChildren();
        // The loop stops on the first match, found either directly on a child or deeper in the
        // child's subtree. Later siblings are never visited.
        while(kids.hasNext() && result == null){
            kid = (UIComponent) kids.next();
            Map<String,Object> attributes = kid.getAttributes(); 
            if(attributes.containsKey(attributeName)){
                result = kid;
                break;
            }
            else{
                result = findComponentWithAttribute(kid,attributeName);
                if(result != null){
                   break;
                }
            }
        }
        return result;
    }

    
    /**
     * Recursively search for a UIComponent with the specified id starting at 
     * the specified UIComponent.
     * @param base : UIComponent at which to start the search.
     * @param id : id of component to find.
     * @return : the located UIComponent (or null).
     */
    private static UIComponent findComponent(UIComponent base, String id) {
        
        // Matching uses getId, not the client id. When the same id appears in different naming
        // containers, the first one in depth-first order wins.
        if (id.equals(base.getId())) {
            return base;
        }
        UIComponent kid = null;
        UIComponent result = null;
        Iterator kids = base.getFacetsAndChildren();
        while (kids.hasNext() && result == null) {
            kid = (UIComponent) kids.next();
            if (id.equals(kid.getId())) {
                result = kid;
                break;
            }
            // Descends into the child only after its own id failed to match, so matches closer to
            // the root in an earlier branch win.
            result = findComponent(kid, id);
            if (result != null) {
                break;
            }
        }
        return result;
    }
    
    /**
     * This is used to invoke a method expression on a bean
     *
     * @param methodExprStr
     * @return
     */
    public static Object invokeMethodExpression(String methodExprStr){
        // Builds a method expression with no parameters. A null expected return type accepts any
        // return type. For example, "#{bean.save}" calls save() on the bean and returns its
        // result.
        FacesContext fctx = FacesContext.getCurrentInstance();
        ELContext elctx = fctx.getELContext();
        Application jsfApp = fctx.getApplication();
        ExpressionFactory exprFactory = jsfApp.getExpressionFactory();
        MethodExpression methodExpr = null;
                 methodExpr = exprFactory.createMethodExpression( elctx, methodExprStr, null, new Class[] {} );
        return methodExpr.invoke( elctx, new Object[] {} );
    }
    
    /**
     * This method is used to call a method expression - and it needs access to a bean method of type Object
     * @param el
     * @param paramTypes
     * @param params
     * @return
     */
    public static Object invokeEL(final String el, final Class[] paramTypes, final Object[] params) {
            // Here the expected return type is Object, and the caller supplies parameter types and
            // arguments that must line up by position. For example, invokeEL("#{bean.find}", new
            // Class[]{String.class}, new Object[]{"x"}) calls find("x").
            final FacesContext facesContext = FacesContext.getCurrentInstance();
            final ELContext elContext = facesContext.getELContext();
            final ExpressionFactory expressionFactory =
                facesContext.getApplication().getExpressionFactory();
            final MethodExpression exp =
                expressionFactory.createMethodExpression(elContext, el, Object.class, paramTypes);
            return exp.invoke(elContext, params);
        }

    
    /**
     * Evaluates a value expression such as "#{sessionScope.x}" and returns its value, which may be
     * null.
     */
    public static Object resolveExpression(final String expression){
      final FacesContext facesContext = FacesContext.getCurrentInstance();
      final Application app = facesContext.getApplication();
      final ExpressionFactory elFactory = app.getExpressionFactory();
      final ELContext elContext = facesContext.getELContext();
      final ValueExpression valueExp = elFactory.createValueExpression(elContext, expression, Object.class);
        return valueExp.getValue(elContext);
    }
    
    /**
     * Created on the first call and shared by every caller afterwards.
     */
    public static Logger getLogger(){
        if(logger == null){
            logger = java.util.logging.Logger.getLogger(WorkspacesManager.class.getName());
        }
        return logger;
    }
    
    /**
     * Loaded without a locale argument, so it uses the JVM default locale rather than the
     * preference locale that the instance bundles use.
     */
    public static ResourceBundle getLogResources(){
        if(logResources == null){
            logResources = ResourceBundle.getBundle("oracle.dc.admin.resources.admin.LogMessagesbundle");
        }
        return logResources;
    }  
    
    /**
     * Returns every descendant of root but not root itself. Each component comes before its own
     * descendants, and a component's facets and their subtrees come before its children.
     */
    public static List<UIComponent> getAllChildComponents(UIComponent root){
        
        List<UIComponent> list = new ArrayList<UIComponent>();
        if(root.getFacetCount() > 0){
            Map<String, UIComponent> facetMap = root.getFacets();
            for(Map.Entry<String, UIComponent> entry : facetMap.entrySet()){
                UIComponent facetComponent = entry.getValue();
                list.add(facetComponent);
                // Recursion is skipped for facets that have neither children nor facets of their
                // own.
                if(facetComponent.getChildCount() > 0 || facetComponent.getFacetCount() > 0){
                    list.addAll(getAllChildComponents(facetComponent));
                }
            }
        }
        // getOwnChildren calls back into getAllChildComponents for each child, so the facets of
        // nested children are collected as well.
        list.addAll(getOwnChildren(root));
        return list;
    }  
    
    
    /**
     * Each child is added before its subtree, and the subtree comes from getAllChildComponents, so
     * its facets come first there too.
     */
    private static List<UIComponent> getOwnChildren(UIComponent root){
        List<UIComponent> list = new ArrayList<UIComponent>();
        if(root.getChildCount() > 0){
            for(UIComponent child : root.getChildren()){
                list.add(child);
                if(child.getChildCount() > 0 || child.getFacetCount() > 0){
                    list.addAll(getAllChildComponents(child));
                }
            }
        }
        return list;
    }


//A java reload
    public static void reloadPage() throws Exception{
        // Redirects the browser to the action URL of the current view, so the browser sends a new
        // request and the view is built again. Any IOException from the redirect is passed on
        // through the throws Exception clause.
        FacesContext fctx = FacesContext.getCurrentInstance();
        String viewId = fctx.getViewRoot().getViewId();
        String actionUrl = fctx.getApplication().getViewHandler().getActionURL(fctx, viewId);
        ExternalContext eContext = fctx.getExternalContext();
        String resourceUrl = actionUrl;
        eContext.redirect(resourceUrl);    	
    }

    
//JavaScript Encapsulation -Method to set focus on a component
    public static void setFocus(String id) {
        // The script looks up the component by its absolute client id and only calls focus() when
        // that lookup finds something, so an unknown id does nothing in the browser.
        StringBuilder script = new StringBuilder();
        script.append("var textInput = ");
        script.append("AdfPage.PAGE.findComponentByAbsoluteId");
        script.append("('" + id + "');");
        script.append("if(textInput != null){");
        script.append("textInput.focus();");
        script.append("}");
        FacesContext fctx = FacesContext.getCurrentInstance();
        ExtendedRenderKitService erks =null;
        erks =Service.getRenderKitService(fctx, 
                            ExtendedRenderKitService.class);
        // The script is queued on the render kit and runs when this response reaches the browser,
        // not right away.
        erks.addScript(fctx, script.toString());
    }
  
}
