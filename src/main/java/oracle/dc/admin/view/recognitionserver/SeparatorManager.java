/*
 * Backs an ADF page that edits one separator definition (held in currCoverPage) and its list of
 * separator rules. initializer pulls the definition from page-flow scope, and getRulesModel wraps
 * its rules in RuleTableRow objects for the table. Add and edit both prepare a separate rule
 * object in currRule and open a popup; editRuleClosed validates it and either appends it or copies
 * it back onto the selected rule. Every change clears the cached rows so the table rebuilds.
 * submitSeparatorPage checks the whole definition before navigating, and the document type choices
 * are loaded once from a binding iterator.
 */
package oracle.dc.admin.view.recognitionserver;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.faces.application.FacesMessage;
import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.event.ActionEvent;
import javax.faces.model.SelectItem;

import oracle.adf.model.bean.DCDataRow;
import oracle.adf.model.binding.DCBindingContainer;
import oracle.adf.model.binding.DCIteratorBinding;
import oracle.adf.view.rich.component.rich.data.RichTable;
import oracle.adf.view.rich.component.rich.input.RichInputText;
import oracle.adf.view.rich.context.AdfFacesContext;
import oracle.adf.view.rich.event.DialogEvent;
import oracle.dc.admin.view.AdminHelp;
import oracle.dc.admin.view.AdminUtil;
import oracle.dc.admin.view.preference.PreferenceManager;
import oracle.jbo.Row;
import oracle.odc.entity.DocumentTypeEntity;
import oracle.odc.recognition.SeparatorDefinition;
import oracle.odc.recognition.SeparatorRuleDefinition;

import org.apache.myfaces.trinidad.event.SelectionEvent;
import org.apache.myfaces.trinidad.model.CollectionModel;
import org.apache.myfaces.trinidad.model.RowKeySet;
import org.apache.myfaces.trinidad.model.SortableModel;

public class SeparatorManager implements Serializable
{
  private final static long    serialVersionUID = 1L;

  /**
   * Suffix passed to AdminUtil.getPopupID; the resolved id is cached in editPopupID so the lookup
   * runs only once per bean.
   */
  private static final String POPUP_ID_EDITRULE = "pRule";

  private List<SelectItem> docTypeList;

  private List<DocumentTypeEntity> docTypes;

  /**
   * Cached table rows built from currCoverPage's rules; null means they are rebuilt on the next
   * getRulesModel call, so every add, edit or delete sets it back to null.
   */
  private List<RuleTableRow>   rules;

  private SeparatorDefinition  currCoverPage;

  private SeparatorRuleDefinition currRule;

  private String               editPopupID;

  /**
   * Null while a new rule is being added, otherwise the name the edited rule had when the dialog
   * opened; editRuleClosed uses it to pick add or update, and validateRuleName uses it to let an
   * unchanged name pass.
   */
  private String               origRuleName;

  private AdminHelp            adminHelp;

  private AdminUtil            adminUtil        = new AdminUtil();

  private PreferenceManager    preferenceManager;

  public SeparatorManager()
  {
    adminHelp = new AdminHelp();
  }

  /**
   * To set up corect topic for separator page
   */
  public void initializer()
  {
    Map<String, Object> pageFlowScopeMap =
      AdfFacesContext.getCurrentInstance().getPageFlowScope();
    currCoverPage =
        (SeparatorDefinition)pageFlowScopeMap.get("currCoverPage");
    // Needs preferenceManager injected first; with a null field this call throws
    // NullPointerException, and so does finalizer.
    preferenceManager.setContextHelpID("c_recog_job_sep_pg_def.htm-A1003324032");
  }
  
  
  public void finalizer()
  {

    preferenceManager.setContextHelpID("c_recog_job_docprocg.htm-A1002931275");
  }

  public void setRulesModel(CollectionModel rulesModel)
  {
  }

  public CollectionModel getRulesModel()
  {
    // Needs currCoverPage set by initializer or the setter. Rows are created in list order, so a
    // table row index equals the position of the rule in currCoverPage.getRules(), which the edit
    // and delete code relies on.
    if (rules == null)
    {
      rules = new ArrayList<RuleTableRow>();

      Iterator<SeparatorRuleDefinition> it = currCoverPage.getRules().iterator();

      while (it.hasNext())
      {
        SeparatorRuleDefinition d = it.next();

        RuleTableRow r = new RuleTableRow(d);

        rules.add(r);
      }
    }

    CollectionModel rulesModel = new SortableModel(rules);

    return rulesModel;
  }

  public void addRuleClicked(ActionEvent actionEvent)
  {
    //create an empty rule for editing
    currRule = new SeparatorRuleDefinition();
    currRule.setOperator(new Integer(0));
    // Null switches editRuleClosed to append mode and makes validateRuleName check the name
    // against every existing rule.
    origRuleName = null;

    if (editPopupID == null)
    {
      editPopupID = AdminUtil.getPopupID(POPUP_ID_EDITRULE);
    }
    AdminUtil.showPopUp(editPopupID);
  }

  public void editRuleClicked(ActionEvent actionEvent)
  {
    //start editing existing rule
    int selectedRow = getSelectedRowIndex();
    // getSelectedRowIndex returns -1 when nothing is selected or the table can't be resolved, and
    // then no popup opens.
    if (selectedRow >= 0)
    {
      // The fields are copied onto a new object, so dialog edits reach the stored rule only when
      // editRuleClosed gets an OK outcome.
      SeparatorRuleDefinition temp = currCoverPage.getRules().get(selectedRow);
      //create new object based on existing and edit the object.
      currRule = new SeparatorRuleDefinition();
      currRule.setBarcodes(temp.getBarcodes());
      currRule.setName(temp.getName());
      currRule.setOperator(temp.getOperator());
      currRule.setPatchCode(temp.getPatchCode());
      currRule.setUseBlankPageAsSeparator(temp.isUseBlankPageAsSeparator());
      //store the original name for validation purpose.
      origRuleName = currRule.getName();

      if (editPopupID == null)
      {
        editPopupID = AdminUtil.getPopupID(POPUP_ID_EDITRULE);
      }
      AdminUtil.showPopUp(editPopupID);
    }
  }

  public void editRuleClosed(DialogEvent dialogEvent)
  {
    DialogEvent.Outcome outcome = dialogEvent.getOutcome();

    // Any other outcome drops currRule without touching the stored rules.
    if (outcome == DialogEvent.Outcome.ok)
    {
      //do save
      String errorString = validateRule();

      // On a validation error the message is queued and the rule is neither added nor updated.
      if (errorString != null && !errorString.isEmpty())
      {
        FacesContext.getCurrentInstance()
                     .addMessage(null,
                                 new FacesMessage(FacesMessage.SEVERITY_ERROR,
                                                  "", errorString));
        return;
      }

      if (origRuleName == null)
      {
        currCoverPage.getRules().add(currRule);
      }
      else
      {
        // The selection is read again at close time, so the update lands on whichever row is
        // selected now; with no selection the edit is silently dropped.
        int selectedIndex = getSelectedRowIndex();
        if (selectedIndex >= 0)
        {
          //copy currRule details to this
          SeparatorRuleDefinition temp = currCoverPage.getRules().get(selectedIndex);

          temp.setBarcodes(currRule.getBarcodes());
          temp.setName(currRule.getName());
          temp.setOperator(currRule.getOperator());
          temp.setPatchCode(currRule.getPatchCode());
          temp.setUseBlankPageAsSeparator(currRule.isUseBlankPageAsSeparator());
        }
      }
      // Forces getRulesModel to rebuild rows so the table shows the added or changed rule.
      rules = null;
    }


  }

  private String validateRule()
  {
    // Returns null when the rule is usable, otherwise the bundle message. For example, an empty
    // patch code, an empty barcode list and the blank-page flag off together give
    // MSG_BARCODE_MISSING.
    String errorEdit = "";
    //a rule requires a patch code, a barcode or the blank page option
    if ((currRule.getPatchCode() == null || currRule.getPatchCode().isEmpty()) && 
        (currRule.getBarcodes() == null || currRule.getBarcodes().size() == 0) && 
        ! currRule.isUseBlankPageAsSeparator())
    {
      errorEdit = adminUtil.getMsgBundle().getString("MSG_BARCODE_MISSING");
    }

    if (!errorEdit.isEmpty())
    {
      return errorEdit;
    }
    return null;
  }


  public void deleteRuleConfirmed(DialogEvent dialogEvent)
  {
    DialogEvent.Outcome outcome = dialogEvent.getOutcome();

    // Only the yes outcome deletes; any other outcome leaves the rules alone.
    if (outcome == DialogEvent.Outcome.yes)
    {
      RichTable rulesTable = getRulesTable();

      RowKeySet selected = rulesTable.getSelectedRowKeys();

      if (selected == null)
      {
        return;
      }

      int total = selected.getSize();

      if (total == 0)
      {
        return;
      }
      //we have to delete from the last one to first one, else, the row index may be
      //modifed.

      Integer[] selectedIndexes = new Integer[total];
      int i = 0;
      //copy them to an array.
      for (Iterator it = selected.iterator(); it.hasNext(); )
      {
        Integer rowIndex = (Integer)it.next();
        // Row keys are treated as Integer indexes into currCoverPage.getRules(), matching the
        // order getRulesModel built the rows in.
        selectedIndexes[i] = rowIndex;
        i++;
      }

      Arrays.sort(selectedIndexes);

      //delete from the last one.
      for (int counter = total - 1; counter >= 0; counter--)
      {
        // The cast picks List.remove(int); an Integer argument would call remove(Object) and look
        // for an equal element instead. Removing the sorted indexes from highest to lowest keeps
        // them valid. For example, with {1,3}, index 3 goes first, and
        // then index 1 still names the right rule.
        currCoverPage.getRules().remove((int)selectedIndexes[counter]);
      }
      //revert to the default state where the selection is cleared
      rulesTable.getSelectedRowKeys().clear();

      // Clears the cached rows so the table reflects the removals.
      rules = null;
    }
  }

  public void setCurrRule(SeparatorRuleDefinition currRule)
  {
    this.currRule = currRule;
  }

  public SeparatorRuleDefinition getCurrRule()
  {
    return currRule;
  }

  public RichTable getRulesTable()
  {
    // Resolved through EL on each call from the backing-bean-scoped bean, and may be null if that
    // bean has no table bound.
    return (RichTable)AdminUtil.resolveExpression("#{backingBeanScope.separatorBackingBean.rulesTable}");
  }

  public void ruleRowSelected(SelectionEvent selectionEvent)
  {
  }

  public int getSelectedRowCount()
  {
    RichTable rulesTable = getRulesTable();
    if (rulesTable != null && rulesTable.getSelectedRowKeys() != null)
    {
      // Returns 0 when the table or its key set is absent.
      return rulesTable.getSelectedRowKeys().size();
    }
    return 0;
  }

  private int getSelectedRowIndex()
  {
    RichTable rulesTable = getRulesTable();
    if (rulesTable != null && rulesTable.getSelectedRowKeys() != null)
    {
      RowKeySet selected = rulesTable.getSelectedRowKeys();
      if (selected.size() > 0)
      {
        Integer rowIndex = null;
        // Only the first key the set's iterator yields is used, so with several rows selected,
        // edit and update act on that one.
        for (Iterator it = selected.iterator(); it.hasNext(); )
        {
          rowIndex = (Integer)it.next();
          break;
        }
        return rowIndex;
      }
      else
      {
        return -1;
      }
    }
    return -1;
  }

  public void setCurrCoverPage(SeparatorDefinition currCoverPage)
  {
    this.currCoverPage = currCoverPage;
  }

  public SeparatorDefinition getCurrCoverPage()
  {
    return currCoverPage;
  }

  public String submitSeparatorPage()
  {
    //validate cover page
    if (!validateCoverPage())
    {
      // Returning null keeps the user on the page with the messages queued by validateCoverPage;
      // "submit" is the navigation outcome on success.
      System.out.println("Cover Page Document Type ID: " + currCoverPage.getDocTypeID());
      return null;
    }

    return "submit";
  }

  private boolean validateCoverPage()
  {
    //rules are not empty
    if (currCoverPage.getRules().isEmpty())
    {
      // A definition with no rules fails before any rule is inspected.
      FacesMessage message =
        new FacesMessage(FacesMessage.SEVERITY_ERROR, adminUtil.getRecBundle().getString("MSG_INVALIDCOVERPAGE"),
                         adminUtil.getRecBundle().getString("MSG_DEFINERULES"));
      FacesContext.getCurrentInstance().addMessage(null, message);
      return false;
    }


    SeparatorRuleDefinition rule;
    Iterator<SeparatorRuleDefinition> it = currCoverPage.getRules().iterator();

    while (it.hasNext())
    {
      rule = it.next();

      // Each flag is true when that option is missing; the rule fails only if all three are
      // missing, and the first failing rule ends the check.
      boolean patch = (rule.getPatchCode() == null || rule.getPatchCode().isEmpty());
      boolean barcode = (rule.getBarcodes() == null || rule.getBarcodes().isEmpty());
      boolean blankPage = ! rule.isUseBlankPageAsSeparator();

      if ( patch && barcode && blankPage)
      {
        FacesMessage message =
          new FacesMessage(FacesMessage.SEVERITY_ERROR, adminUtil.getRecBundle().getString("MSG_INVALIDCOVERPAGE"),
                           adminUtil.getRecBundle().getString("MSG_RULENOTCOMPLETE"));
        FacesContext.getCurrentInstance().addMessage(null, message);
        return false;
      }
    }

    return true;
  }


  public void validateCoverPageName(FacesContext facesContext,
                                    UIComponent uIComponent, Object object)
  {
    //validate the name is not duplicated.

    //get the cover Name
    Map<String, Object> pageFlowScopeMap =
      AdfFacesContext.getCurrentInstance().getPageFlowScope();
    // originalName and coverPageNames are placed in page-flow scope by the caller; a missing
    // originalName means every name is checked, and a missing list skips the check.
    String originalName = (String)pageFlowScopeMap.get("originalName");

    List<String> coverPageNames =
      (List<String>)pageFlowScopeMap.get("coverPageNames");

    if (originalName != null && originalName.equals(object.toString()))
    {
      //not changed.
      return;
    }

    if (coverPageNames == null)
    {
      //skip the name validation
      return;
    }
    int total = coverPageNames.size();
    String sName;
    for (int i = 0; i < total; i++)
    {
       sName = coverPageNames.get(i);
       // The match ignores case, so "Cover1" clashes with an existing "cover1". The loop keeps
       // going after a match, so each clash adds its own message.
       if (object.toString().equalsIgnoreCase(sName))
       {
         FacesMessage message =
                           new FacesMessage(FacesMessage.SEVERITY_ERROR, adminUtil.getRecBundle().getString("MSG_INVALIDCOVERPAGE"),
                                   adminUtil.getRecBundle().getString("MSG_UNIQUECOVERNAME"));
         facesContext.addMessage(uIComponent.getClientId(facesContext), message);
         //mark it as invalid
         ((RichInputText)uIComponent).setValid(false);
       }
    }



  }

  public void validateRuleName(FacesContext facesContext,
                               UIComponent uIComponent, Object object)
  {
    //validate the name is not duplicated.

    if (origRuleName != null && origRuleName.equals(object.toString()))
    {
      //not changed.
      return;
    }
    String sName;

    // Checks the typed name against every rule of currCoverPage, ignoring case. When editing, an
    // unchanged name already returned above, so the rule is not compared with its own stored copy
    // under the same name.
    int total = currCoverPage.getRules().size();

    for (int i = 0; i < total; i++)
    {
      sName = currCoverPage.getRules().get(i).getName();
      if (object.toString().equalsIgnoreCase(sName))
      {
        FacesMessage message =
          new FacesMessage(FacesMessage.SEVERITY_ERROR, adminUtil.getRecBundle().getString("MSG_INVALIDRULE"),
                           adminUtil.getRecBundle().getString("MSG_UNIQUERULENAME"));
        facesContext.addMessage(uIComponent.getClientId(facesContext), message);
        //mark it as invalid
        ((RichInputText)uIComponent).setValid(false);
      }
    }
  }

  private void loadDocTypes()
  {
    // Replaces any earlier list. A null iterator binding named loadDocumentTypesIter would throw
    // here.
    docTypes = new ArrayList<DocumentTypeEntity>();

    FacesContext fc = FacesContext.getCurrentInstance();

    DCBindingContainer bindingContainer =
      fc.getApplication().evaluateExpressionGet(fc,
                                                                    "#{bindings}",
                                                                    DCBindingContainer.class);

    DCIteratorBinding docTypesIter =
      bindingContainer.findIteratorBinding("loadDocumentTypesIter");

    //get all rows from the document types iterator
    docTypesIter.setRangeSize(-1);
    // A range size of -1 makes getAllRowsInRange return every row instead of one page, and the
    // query is rerun first so the rows are current.
    docTypesIter.executeQuery();
    Row[] datRows = docTypesIter.getAllRowsInRange();
    if (datRows != null)
    {
      //collect the document types from all rows in iterator.
      int size = datRows.length;
      for (int i = 0; i < size; i++)
      {
        DCDataRow row = (DCDataRow)datRows[i];
        // Each row's data provider is expected to be a DocumentTypeEntity; another type throws
        // ClassCastException.
        DocumentTypeEntity d = (DocumentTypeEntity)row.getDataProvider();
        docTypes.add(d);
      }
    }

  }

  public void setDocTypeList(List<SelectItem> docTypeList)
  {
    this.docTypeList = docTypeList;
  }

  public List<SelectItem> getDocTypeList()
  {
    // Built once and reused until the setter replaces it.
    if (docTypeList == null)
    {
      initDocTypeList();
    }

    return docTypeList;
  }

  private void initDocTypeList()
  {
    if (docTypes == null)
    {
      loadDocTypes();
    }

    docTypeList = new ArrayList<SelectItem>();

    // The none item is always first, ahead of the loaded document types.
    docTypeList.add(adminUtil.getNoneItem());

    Iterator<DocumentTypeEntity> it = docTypes.iterator();
    while (it.hasNext())
    {
      DocumentTypeEntity d = it.next();
      // The item value is the document type id and its label is the name, so the choice list
      // stores ids.
      SelectItem item = new SelectItem(d.getDocTypeID(), d.getDocTypeName());
      docTypeList.add(item);
    }
  }

  public void showHelpRecogSeparator(ActionEvent actionEvent)
  {
    adminHelp.showHelp("c_recog_job_sep_pg_def.htm-A1003324032");
  }

  public void setAdminHelp(AdminHelp adminHelp)
  {
    this.adminHelp = adminHelp;
  }

  public AdminHelp getAdminHelp()
  {
    return adminHelp;
  }
  
  /**
   * To set up corect topic for separator rule
   */
  public void showHelpRecogSeparatorRule(ActionEvent actionEvent)
  {
    adminHelp.showHelp("c_recog_job_sep_pg_rule.htm-A1003324077");
  }
  public Locale getLocale()
  {
    // The locale comes from the session PreferenceManager returned by getSessionBean, not from the
    // injected preferenceManager field.
    PreferenceManager pm = PreferenceManager.getSessionBean();
    return pm.getLocale();
  }

  public void setPreferenceManager(PreferenceManager preferenceManager)
  {
    this.preferenceManager = preferenceManager;
  }

  public PreferenceManager getPreferenceManager()
  {
    return preferenceManager;
  }
}
