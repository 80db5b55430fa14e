/*
 * Opens the admin online help in the browser by queuing JavaScript on the current JSF response
 * through Trinidad's ExtendedRenderKitService. When no topic is given, showHelp opens a fixed help
 * home page in a new window. Otherwise it builds a help address on the same scheme, host and port
 * as the current request and passes it to a page-side showHelp function. The locale added to that
 * address comes from the session's PreferenceManager, and the string constants are topic IDs that
 * callers hand to showHelp.
 */
package oracle.dc.admin.view;

import java.io.Serializable;
import java.util.Locale;

import javax.faces.context.FacesContext;
import javax.servlet.http.HttpServletRequest;

import oracle.dc.admin.view.preference.PreferenceManager;

import org.apache.myfaces.trinidad.render.ExtendedRenderKitService;
import org.apache.myfaces.trinidad.util.Service;

/**
 * Keeps no instance state, so a serialized instance carries nothing but its class. Every call
 * reads the current FacesContext and the session preferences again.
 */
public class AdminHelp implements Serializable {

  @SuppressWarnings("compatibility:-2146774152506959613")
  private static final long serialVersionUID = 1L;
  
  
  /** Help topicIDs associated with various pages */
  public static final String HELPID_WORKSPACES = "a_workspace_nav.htm-CACEHIFA";
  /**
   * The class never reads these constants itself. showHelp sends whatever topic ID its caller
   * passes, unchanged, as the topic query parameter.
   */
  public static final String HELPID_TAB_SECURITY = "a_security_tab.htm-A1003026810";
  public static final String HELPID_TAB_METADATA = "a_metadata_tab.htm-A1003026840";
  public static final String HELPID_TAB_CLASSIFICATION = "a_classify_tab.htm-A1003049513";
  public static final String HELPID_TAB_CAPTURE = "a_capture_tab.htm-A1002954457";
  public static final String HELPID_TAB_PROCESS = "a_processg_tab.htm-A1003049533";
  public static final String HELPID_TAB_COMMIT = "a_commit_tab.htm-A1003049593";
  public static final String HELPID_TAB_ADVANCED  = "a_advd_tab.htm-A1003049613";
  public static final String HELPID_METADATA = "a_add_edit_metadata.htm-CACJFFBC";
  public static final String HELPID_CHOICELIST = "a_add_capchoice.htm-A1003509802";
  public static final String HELPID_CAPTURECHOICELISTS = "a_choice_lists.htm-CACEBEAG";
  public static final String HELPID_DBCHOICELIST = "a_add_db_choice_list.htm-A1003509978";
  public static final String HELPID_DBCHOICELISTS = "a_db_choice_lists.htm-A1002880796";
  public static final String HELPID_CHOICELIST_DEP = "a_dep_choice_lists.htm-CACGDAHD";
  public static final String HELPID_DBLOOKUP_GENERAL  = "a_dblkup_prof_general.htm-CACGHAIB";
  public static final String HELPID_DBLOOKUP_SEARCH  = "a_dblkup_prof_search.htm-A1002984537";
  public static final String HELPID_DBLOOKUP_RETURN  = "a_dblkup_prof_return.htm-A1002884139";
  public static final String HELPID_ATTACHMENTTYPE = "a_attch_types.htm-CACBGJIG";
  public static final String HELPID_DOCPROFILE = "a_docmt_profs.htm-CACCBJDC";
  public static final String HELPID_CLIENT_GENERAL = "b_cap_profs_general.htm-CHDDJAJF";
  public static final String HELPID_CLIENT_FILTER  = "b_cap_profs_filter.htm-CHDIGEGD";
  public static final String HELPID_CLIENT_IMAGE  = "b_cap_profs_image.htm-CHDEAAFB";
  public static final String HELPID_CLIENT_INDEXING  = "b_cap_profs_docindex.htm-CHDCDFDA";
  public static final String HELPID_CLIENT_EXTENSION  = "b_cap_profs_extprofs.htm-CHDBJHJA";
  public static final String HELPID_CLIENT_SECURITY  = "b_cap_profs_security.htm-A1003012478";
  public static final String HELPID_CLIENT_POSTPROCESS = "b_cap_profs_pproc.htm-A1003843295";
  public static final String HELPID_CLIENT_SUMMARY  = "b_cap_profs_summary.htm-CHDBJAJA";
  public static final String HELPID_IMPORT_GENERAL  = "c_import_job_general.htm-BABIAGBE";
  public static final String HELPID_IMPORT_IMAGE  = "c_import_job_image.htm-A1003105278";
  public static final String HELPID_IMPORT_DOCTYPE  = "c_import_job_docprof.htm-A1003105312";
  public static final String HELPID_IMPORT_DBLOOKUP  = "c_import_job_dblkup.htm-A1003105387";
  public static final String HELPID_IMPORT_POSTPROCESS = "c_import_job_pproc.htm-A1003989741";
  public static final String HELPID_IMPORT_SUMMARY  = "c_import_job_summary.htm-A1003105421";
  public static final String HELPID_IMPORT_EMAIL  = "c_import_job_email_source.htm-A1004152451";
  public static final String HELPID_IMPORT_FOLDER  = "c_import_job_source.htm-A1003105353";
  public static final String HELPID_IMPORT_LIST  = "c_import_job_list_source.htm-A1004152439";
  public static final String HELPID_DOC_SELECTION  = "c_doccon_job_doc_sel.htm-A1003143393";
  public static final String HELPID_DOC_POSTPROCESS  = "c_doccon_job_pproc.htm-A1003143461";
  public static final String HELPID_DOC_MERGE  = "c_doccon_job_docmrg.htm-A1003143437";
  public static final String HELPID_DOC_SUMMARY  = "c_doccon_job_summary.htm-A1003143485";
  public static final String HELPID_DOC_OUTPUT  = "c_doccon_job_format.htm-A1003143413";
  public static final String HELPID_DOC_EXTERNALCONVERSION  = "c_doccon_job_extcon.htm-BCFDDIHD";
  public static final String HELPID_REC_GENERAL  = "c_recog_job_general.htm-A1002929477";
  public static final String HELPID_REC_RECOGNIZE  = "c_recog_job_bc_recog.htm-A1002930602";
  public static final String HELPID_REC_BARCODEDEF  = "c_recog_job_bc_def.htm-A1002929986";
  public static final String HELPID_REC_ORG  = "c_recog_job_docorg.htm-A1002930906";
  public static final String HELPID_REC_DOCTYPE  = "c_recog_job_docprof.htm-A1002931496";
  public static final String HELPID_REC_PROCESSING  = "c_recog_job_docprocg.htm-A1002931275";
  public static final String HELPID_REC_FIELDS  = "c_recog_job_fields.htm-A1002931792";
  public static final String HELPID_REC_DBLOOKUP  = "c_recog_job_dblkup.htm-A1002932082";
  public static final String HELPID_REC_POSTPROCESS = "c_recog_job_pproc.htm-A1002937744";
  public static final String HELPID_REC_SUMMARY  = "c_recog_job_summary.htm-A1002938099";
  public static final String HELPID_REC_SEPARATOR  = "c_recog_job_sep_pg_def.htm-A1003324032";
  public static final String HELPID_COMMIT_GENERAL  = "c_comm_prof_general.htm-A1002938571";
  public static final String HELPID_COMMIT_CS  = "c_com_driver_content.htm-A1003186701";
  public static final String HELPID_COMMIT_TEXT  = "c_com_driver_text.htm-A1002938698";
  public static final String HELPID_COMMIT_IPM  = "c_com_driver_imaging.htm-A1003186713";
  public static final String HELPID_COMMIT_DOCS = "c_com_driver_docs.htm-A1012072541";
  public static final String HELPID_COMMIT_DOCOUTPUT  = "c_comm_prof_output.htm-A1002938844";
  public static final String HELPID_COMMIT_ATTACHOUTPUT = "c_com_pro_atoutput.htm-A1012110078";
  public static final String HELPID_SCRIPT = "a_script.htm-A1003136308";

  /** How do I topicIDs associated with various pages */
  public static final String HOWDOI_TAB_METADATA = "GUID-00720187-A034-434B-9647-4D41E2833717";
  public static final String HOWDOI_DOCTYPE = "GUID-A08A1674-DBA7-42AA-BB0E-E0B50C1099FD";
  public static final String HOWDOI_CLIENT_DOCINDEXING = "GUID-78CE4E2A-028B-4224-86AD-009C2FFF7DB7";
  public static final String HOWDOI_CLIENT_IMAGE= "GUID-AD8A34D1-C052-4B66-9836-542E6D75E6AB";
  public static final String HOWDOI_CLIENT_GENERAL="GUID-DE6A89D6-1EDE-4419-914D-3DA3EE01A6C3";
  public static final String HOWDOI_IMPORT_EMAIL="GUID-4A84B530-8F57-4031-A1EB-317B9B81520F";
  public static final String HOWDOI_COMMIT_CONTENT="GUID-E04E18DC-B5FB-40EE-9403-44B9BFA1B0C6";
  public static final String HOWDOI_COMMIT_GENERAL="GUID-4B4D7B87-3D5B-4A4D-A50C-2F3C7428C9A7";
  public static final String HOWDOI_COMMIT_DOCOUTPUT="GUID-17D4526D-4ADB-4561-8F06-2A83A8D0B14D";
  public static final String HOWDOI_WORKSPACES="GUID-F609F97D-0922-4B58-983E-6AA63B13FD77";

  /**
   * Reads the locale saved in the session's PreferenceManager bean rather than anything carried
   * on the HTTP request.
   */
  private Locale getPreferenceLocale()
  {
      PreferenceManager preferences = PreferenceManager.getSessionBean();
      
      return preferences.getLocale();
  }

  
  /**
   * Works only during a JSF request, because it needs FacesContext.getCurrentInstance(). It opens
   * nothing directly: it adds a script to the response, which the browser runs after rendering.
   */
  public void showHelp(String topicID) {
    FacesContext ctx = FacesContext.getCurrentInstance();
    // The cast assumes the application runs in a servlet container. The request is only used to
    // copy scheme, server name and port into the help address.
    HttpServletRequest request = (HttpServletRequest)ctx.getExternalContext().getRequest();
    // The render kit service is what lets server code attach JavaScript to the page being
    // rendered, and both branches below rely on it.
    ExtendedRenderKitService service = Service.getRenderKitService(ctx, ExtendedRenderKitService.class);

    // Null and empty topic IDs are treated alike. A string of spaces is not empty, so it goes to
    // the topic branch and is sent as the topic.
    if (topicID == null || topicID.isEmpty()) {
      // no TopicID so launch browser to Home page
      String url = "http://www.oracle.com/pls/topic/lookup?ctx=en/middleware/webcenter/content/12.2.1.4&id=ODDCM108";
      // The home page address is fixed, so it ignores the request's host and the user's locale.
      StringBuilder script = new StringBuilder();
      // The URL is wrapped in escaped double quotes so that window.open receives a JavaScript
      // string literal.
      script.append("window.open(\"" + url + "\");");
      service.addScript(ctx, script.toString());
    } else {
      // topicID specified
      String helpAddress = request.getScheme() + "://" +
        request.getServerName() + ":" + request.getServerPort() + "/dc-help/dc-admin-help/";

      // Inside this branch topicID is already known to be non-null and non-empty, so the topic
      // parameter is always added. The locale that follows then becomes the second query
      // parameter.
      if (topicID != null)
        helpAddress = helpAddress +  "?topic=" + topicID;
        
      // The Locale is joined through its toString, so language and country are joined by an
      // underscore. For example, HELPID_SCRIPT with an en_US preference ends the address with
      // ?topic=a_script.htm-A1003136308&locale=en_US. The port is always written out, even a
      // default one such as 443.
      helpAddress = helpAddress + "&locale=" + getPreferenceLocale();

      // This calls a JavaScript function named showHelp, which must be defined in the rendered
      // page for the script to run. The address is passed to it as a double-quoted string literal.
      String script = "showHelp(\"" + helpAddress + "\");";
      service.addScript(ctx, script);
    }
  }
}
