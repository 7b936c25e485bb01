/*
 * View-scoped page bean for documents and their lines, built on FormMultiManagedBean. construct
 * hands the injected Doc and DocLine EJBs and a lazy model over the Doc EJB to the base class
 * before super.construct runs. Verify and unverify set the status to V or N and save it, and the
 * toolbar flags follow that status. print and preview stream a report of the current document into
 * the HTTP response, and the JSON exports write into Data/Doc under the application's root.
 */
package com.cymeza.example;

import java.io.File;
import java.util.HashMap;

import javax.annotation.PostConstruct;
import javax.ejb.EJB;
import javax.faces.context.FacesContext;
import javax.faces.view.ViewScoped;
import javax.inject.Named;
import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.servlet.http.HttpServletResponse;

import org.primefaces.event.SelectEvent;

import com.cymeza.comm.BaseLazyModel;
import com.cymeza.comm.FormMultiManagedBean;

/**
 * 单据维护: the shop's own part of the document page.
 */
@Named
@ViewScoped
public class DocManagedBean extends FormMultiManagedBean<Doc, DocLine> {

    @EJB
    private DocBean docBean;
    @EJB
    private DocLineBean docLineBean;

    public DocManagedBean() {
        super(Doc.class, DocLine.class);
    }

    @PostConstruct
    @Override
    public void construct() {
        // The container has injected the EJBs by the time the PostConstruct method runs, so they
        // can be handed to the base class here.
        superEJB = docBean;
        detailEJB = docLineBean;
        model = new BaseLazyModel<Doc>(docBean);
        super.construct();
    }

    @Override
    protected boolean doBeforePersist() throws Exception {
        // A document without a form id is refused with a warning; otherwise the base class check
        // decides.
        if (newEntity == null || newEntity.getFormid() == null || newEntity.getFormid().isEmpty()) {
            showWarnMsg("Warn", "请输入单据编号");
            return false;
        }
        return super.doBeforePersist();
    }

    @Override
    protected void setToolBar() {
        // stored means the entity has an id, and status V means it is verified. A saved document
        // with status N can be edited, deleted, confirmed, printed and previewed, but not
        // unconfirmed. Once its status is V, only add, unconfirm, print and preview stay enabled.
        boolean stored = currentEntity != null && currentEntity.getId() != null;
        boolean verified = stored && "V".equals(currentEntity.getStatus());
        doAdd = true;
        doEdit = stored && !verified;
        doDel = doEdit;
        doCfm = doEdit;
        doUnCfm = verified;
        doPrt = stored;
        doPriv = stored;
    }

    @Override
    public void verify() {
        try {
            // If doBeforeVerify returns false, the change is skipped without a message. Any
            // exception from the hooks or the update is shown as an error message.
            if (doBeforeVerify()) {
                setStatus("V");
                doAfterVerify();
            }
        } catch (Exception e) {
            showErrorMsg("Error", e.getMessage());
        }
    }

    @Override
    public void unverify() {
        try {
            if (doBeforeUnverify()) {
                setStatus("N");
                doAfterUnverify();
            }
        } catch (Exception e) {
            showErrorMsg("Error", e.getMessage());
        }
    }

    /**
     * Changes the current entity in place and saves it through superEJB. Callers catch anything
     * thrown here, so a missing current entity ends as an error message.
     */
    private void setStatus(String status) {
        currentEntity.setStatus(status);
        superEJB.update(currentEntity);
        showInfoMsg("Info", "更新成功");
    }

    /**
     * 打印: PDF to the response
     */
    @Override
    public void print() throws Exception {
        report("pdf", "attachment");
    }

    /**
     * 预览: HTML to the response
     */
    @Override
    public void preview() throws Exception {
        report("html", "inline");
    }

    /**
     * Only a saved document is reported. The content type is PDF for pdf and UTF-8 HTML otherwise,
     * and the disposition chooses download or inline display; form id D01 as pdf gives attachment;
     * filename=D01.pdf. The report goes straight into the response stream with no file path, and
     * responseComplete stops JSF from rendering the page over it.
     */
    private void report(String format, String disposition) throws Exception {
        if (currentEntity == null || currentEntity.getId() == null) {
            showWarnMsg("Warn", "没有选择数据!");
            return;
        }
        FacesContext context = FacesContext.getCurrentInstance();
        HttpServletResponse response = (HttpServletResponse) context.getExternalContext().getResponse();
        response.setContentType("pdf".equals(format) ? "application/pdf" : "text/html;charset=UTF-8");
        response.setHeader("Content-Disposition", disposition + "; filename=" + currentEntity.getFormid() + "." + format);
        HashMap<String, Object> params = new HashMap<>();
        params.put("formid", currentEntity.getFormid());
        // A null remark is sent as an empty string.
        params.put("remark", currentEntity.getRemark() == null ? "" : currentEntity.getRemark());
        reportInitAndConfig();
        reportRunAndOutput(context.getExternalContext().getRealPath("/WEB-INF/reports/doc.rptdesign"), params, null, format, response.getOutputStream());
        context.responseComplete();
    }

    /**
     * 导出当前单据为Json文件
     */
    public void exportJson() {
        if (currentEntity == null || currentEntity.getId() == null) {
            showWarnMsg("Warn", "没有选择数据!");
            return;
        }
        // buildJsonObject writes <formid>.json into the data folder, and the message shows that
        // path.
        buildJsonObject();
        showInfoMsg("Info", getAppDataPath() + "/" + currentEntity.getFormid() + ".json");
    }

    /**
     * Builds one object per document: form id, status, remark (empty if null), and a lines array
     * holding seq, item (empty if null) and qty for each row of detailList.
     */
    @Override
    protected void buildJsonObject() {
        JsonArrayBuilder lines = Json.createArrayBuilder();
        for (DocLine line : detailList) {
            lines.add(Json.createObjectBuilder().add("seq", line.getSeq())
                    .add("item", line.getItem() == null ? "" : line.getItem()).add("qty", line.getQty()));
        }
        buildJsonFile(Json.createObjectBuilder().add("formid", currentEntity.getFormid())
                .add("status", currentEntity.getStatus())
                .add("remark", currentEntity.getRemark() == null ? "" : currentEntity.getRemark())
                .add("lines", lines).build(), getAppDataPath(), currentEntity.getFormid() + ".json");
    }

    @Override
    protected void buildJsonArray() {
        // Writes docs.json, an array of the form ids of the rows the lazy model currently holds in
        // its data list.
        JsonArrayBuilder docs = Json.createArrayBuilder();
        for (Object doc : model.getDataList()) {
            docs.add(((Doc) doc).getFormid());
        }
        buildJsonFile(docs.build(), getAppDataPath(), "docs.json");
    }

    @Override
    public String getAppDataPath() {
        // Both folders sit under the deployed application's real root path, as Data/Doc and
        // Image/Doc.
        return new File(FacesContext.getCurrentInstance().getExternalContext().getRealPath("/"), "Data/Doc").getPath();
    }

    @Override
    public String getAppImgPath() {
        return new File(FacesContext.getCurrentInstance().getExternalContext().getRealPath("/"), "Image/Doc").getPath();
    }

    @Override
    public String getPersistenceUnitName() {
        return "example";
    }

    /**
     * 没有上游单据
     */
    @Override
    public void pull() {
    }

    /**
     * 没有下游单据
     */
    @Override
    public void push() {
    }

    @Override
    public void query() {
        // reset clears earlier filters first. A form id is then matched anywhere by wrapping it in
        // %, so 01 becomes %01%, and a status is matched exactly; an empty field adds no filter.
        reset();
        if (queryFormId != null && !queryFormId.isEmpty()) {
            model.getFilterFields().put("formid", "%" + queryFormId + "%");
        }
        if (queryState != null && !queryState.isEmpty()) {
            model.getFilterFields().put("status", queryState);
        }
    }

    @Override
    public void handleDialogReturnWhenEdit(SelectEvent event) {
        // A dialog closed without a choice returns null and keeps the current document.
        if (event.getObject() != null) {
            setCurrentEntity((Doc) event.getObject());
        }
    }

}
