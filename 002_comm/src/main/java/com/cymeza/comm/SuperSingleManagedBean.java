/*
 * Provides shared JSF bean logic for editing one kind of entity. It keeps a current entity and a
 * new entity, moves the current one through a lazy data model, and hands persist, update and
 * delete to a SuperEJB between overridable before and after hooks. Startup runs through construct:
 * it caches the Faces contexts, then calls create so that newEntity exists, then calls init to
 * pick the first loaded row or the new entity as current. Every assignment of currentEntity goes
 * through setCurrentEntity, which reruns the subclass's setToolBar and recomputes the previous and
 * next flags. Most outcomes are reported as Faces messages rather than thrown, while
 * reportRunAndOutput rethrows BIRT errors.
 */
package com.cymeza.comm;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.faces.application.FacesMessage;
import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.json.JsonStructure;
import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.core.framework.Platform;
import org.eclipse.birt.report.engine.api.DocxRenderOption;
import org.eclipse.birt.report.engine.api.EXCELRenderOption;
import org.eclipse.birt.report.engine.api.EngineConfig;
import org.eclipse.birt.report.engine.api.HTMLRenderOption;
import org.eclipse.birt.report.engine.api.IRenderOption;
import org.eclipse.birt.report.engine.api.IReportEngine;
import org.eclipse.birt.report.engine.api.IReportEngineFactory;
import org.eclipse.birt.report.engine.api.IReportRunnable;
import org.eclipse.birt.report.engine.api.IRunAndRenderTask;
import org.eclipse.birt.report.engine.api.PDFRenderOption;
import org.eclipse.birt.report.engine.api.RenderOption;
import org.primefaces.context.RequestContext;
import org.primefaces.event.FileUploadEvent;
import org.primefaces.event.SelectEvent;
import org.primefaces.event.UnselectEvent;
import org.primefaces.model.UploadedFile;

public abstract class SuperSingleManagedBean<T extends BaseEntity> implements Serializable {

    /**
     * The Faces and external contexts are captured in construct, and only when they are still
     * null, so a subclass may supply its own beforehand.
     */
    protected FacesContext fc;
    protected ExternalContext ec;

    /**
     * Entity type instantiated reflectively by create(). Only the one-argument constructor assigns
     * it.
     */
    protected Class<T> entityClass;
    /**
     * Service that performs persist, update, delete and findAll. destory drops the reference.
     */
    protected SuperEJB superEJB;
    /**
     * Assigned only by setEntityManager.
     */
    protected EntityManager em;

    /**
     * 当前编辑的实体
     */
    protected T currentEntity;

    /**
     * 待插入数据库的新实体
     */
    protected T newEntity;

    /**
     * 实体对像容器，用于列表显示
     */
    protected List<T> entityList;

    /**
     * 懒加载数据集合
     */
    protected BaseLazyModel model;
    /**
     * The last uploaded file and its client-side name. handleFileUpload sets them and upload reads
     * them.
     */
    protected UploadedFile file;
    protected String fileName;

    //报表
    protected ClassLoader reportClassLoader;
    /**
     * Report locations and format are exposed through getters. Nothing in this class assigns them.
     */
    protected String reportPath;
    protected String reportOutputFormat;
    protected String reportOutputPath;
    protected String reportViewContext;
    protected String reportViewPath;

    //BIRT
    protected IReportEngine reportEngine = null;
    /**
     * reportInitAndConfig creates the config, and it must exist before reportRunAndOutput starts
     * the platform with it. reportEngine is replaced on every report run.
     */
    protected EngineConfig reportEngineConfig = null;

    //工具栏权限
    protected boolean doAdd;
    /**
     * Toolbar permission flags are assigned by the subclass's setToolBar and read through the isDo
     * getters. This class has no setters for them.
     */
    protected boolean doEdit;
    protected boolean doDel;
    protected boolean doPrt;
    protected boolean doPriv;
    protected boolean doCfm;
    protected boolean doUnCfm;
    protected boolean doAud;
    protected boolean doUnAud;

    /**
     * Recomputed by setCurrentEntity from the entity's position in the model's data list.
     */
    protected boolean hasNext;
    protected boolean hasPrev;

    //查询条件
    protected Date queryDateBegin;
    /**
     * Query inputs bound through getters and setters. reset clears the model's filter fields but
     * leaves these values as they are.
     */
    protected Date queryDateEnd;
    protected String queryFormId;
    protected String queryName;
    protected String queryState;

    protected Map<String, Object> openOptions;
    protected Map<String, List<String>> openParams;

    /**
     * Leaves entityClass null, so it must be set before construct calls create().
     */
    public SuperSingleManagedBean() {
    }

    public SuperSingleManagedBean(Class<T> entityClass) {
        this.entityClass = entityClass;
    }

    /**
     * create must run before init, because init falls back to newEntity when the model has no
     * rows.
     */
    @PostConstruct
    public void construct() {
        if (this.fc == null) {
            this.fc = FacesContext.getCurrentInstance();
        }
        if (this.ec == null) {
            this.ec = fc.getExternalContext();
        }

        create();
        init();
    }

    @PreDestroy
    public void destory() {
        if (this.getEntityList() != null) {
            this.getEntityList().clear();
            this.setEntityList(null);
        }
        this.setCurrentEntity(null);
        this.setNewEntity(null);
        this.setModel(null);
        if (this.superEJB != null) {
            this.setSuperEJB(null);
        }
    }

    /**
     * 生成单据Json对象
     */
    protected abstract void buildJsonObject();

    /**
     * 生成单据Json数组
     */
    protected abstract void buildJsonArray();

    /**
     * 获取跟模型文件相匹配的单据WEB-Content下的Data目录, 样例如下: return FacesContext.getCurrentInstance().getExternalContext().getRealPath("/Data/Seller");
     *
     * @return 返回跟模型文件相匹配的单据WEB-Content下的Data目录
     */
    public abstract String getAppDataPath();

    /**
     * 获取跟模型文件相匹配的单据WEB-Content下的Image目录, 样例如下: return FacesContext.getCurrentInstance().getExternalContext().getRealPath("/Image/Seller");
     *
     * @return 返回跟模型文件相匹配的单据WEB-Content下的Image目录
     */
    public abstract String getAppImgPath();

    /**
     * 获取当前数据库的持久化单元名称
     *
     * @return 返回当前数据库的持久化单元名称
     */
    public abstract String getPersistenceUnitName();

    /**
     * 实现单据的打印
     */
    public abstract void print() throws Exception;

    /**
     * 实现单据的预览
     */
    public abstract void preview() throws Exception;

    /**
     * 实现单据的上拉
     */
    public abstract void pull();

    /**
     * 实现单据的下推
     */
    public abstract void push();

    /**
     * 设置单据的工具栏权限
     */
    protected abstract void setToolBar();

    /**
     * 实现单据的反审核
     */
    public abstract void unverify();

    /**
     * 实现单据的审核
     */
    public abstract void verify();

    /**
     * 生成单据Json文件
     */
    protected void buildJsonFile(JsonStructure value, String filePath, String fileName) {
        // Creates the directory tree if it is missing, then joins directory and name with "//"
        // before handing off to BaseLib. An IOException is only logged at SEVERE, so the caller
        // receives no signal that writing failed.
        File dir = new File(filePath);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        fileName = filePath + "//" + fileName;
        try {
            BaseLib.buildJson(value, fileName);
        } catch (IOException ex) {
            Logger.getLogger(SuperSingleManagedBean.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

    /**
     * The default after-delete hook clears the current entity. Through setCurrentEntity this also
     * reruns setToolBar with a null entity.
     */
    protected boolean doAfterDelete() throws Exception {
        this.setCurrentEntity(null);
        return true;
    }

    /**
     * After a successful persist the saved entity is dropped. create() then builds a fresh one,
     * which also becomes the current entity.
     */
    protected boolean doAfterPersist() throws Exception {
        this.setNewEntity(null);
        this.create();
        return true;
    }

    /**
     * The update, verify and unverify hooks rerun setToolBar so that the toolbar flags are
     * recomputed after the entity's state changes.
     */
    protected boolean doAfterUpdate() throws Exception {
        this.setToolBar();
        return true;
    }

    protected boolean doAfterUnverify() throws Exception {
        this.setToolBar();
        return true;
    }

    protected boolean doAfterVerify() throws Exception {
        this.setToolBar();
        return true;
    }

    /**
     * Default before hooks: delete always proceeds, persist needs newEntity, and update, verify
     * and unverify need currentEntity. A false result makes the calling method show a warning
     * instead of calling the service.
     */
    protected boolean doBeforeDelete(T entity) throws Exception {
        return true;
    }

    protected boolean doBeforePersist() throws Exception {
        return this.newEntity != null ? true : false;
    }

    protected boolean doBeforeUpdate() throws Exception {
        return this.currentEntity != null ? true : false;
    }

    protected boolean doBeforeUnverify() throws Exception {
        return this.currentEntity != null ? true : false;
    }

    protected boolean doBeforeVerify() throws Exception {
        return this.currentEntity != null ? true : false;
    }

    /**
     * Returns the current entity as the PrimeFaces dialog result. With no selection, only a
     * warning is shown.
     */
    public void closeDialog() {
        if (this.currentEntity != null) {
            this.closeDialog(this.currentEntity);
        } else {
            this.showWarnMsg("Warn", "没有选择数据!");
        }
    }

    public void closeDialog(BaseEntity entity) {
        if (entity != null) {
            RequestContext.getCurrentInstance().closeDialog(entity);
        } else {
            this.showWarnMsg("Warn", "没有选择数据!");
        }
    }

    /**
     * Reuses an existing newEntity and builds one through the no-argument constructor only when it
     * is null. In either case it then becomes the current entity. A reflective failure is logged
     * and shown, which leaves newEntity null and the current entity null as well.
     */
    public void create() {
        if (this.getNewEntity() == null) {
            try {
                T entity = (T) entityClass.newInstance();
                this.setNewEntity(entity);
            } catch (InstantiationException | IllegalAccessException ex) {
                Logger.getLogger(SuperSingleManagedBean.class.getName()).log(Level.SEVERE, null, ex);
                this.showErrorMsg("Error", ex.getMessage());
            }
        }
        this.setCurrentEntity(this.getNewEntity());
    }

    /**
     * Returns "404" only when create() throws something other than the instantiation errors it
     * already handles itself.
     */
    public String create(String path) {
        try {
            this.create();
            return path;
        } catch (Exception e) {
            return "404";
        }
    }

    public void delete() {
        if (this.currentEntity != null) {
            this.delete(this.currentEntity);
        } else {
            this.showWarnMsg("Warn", "没有可删除数据！");
        }
    }

    /**
     * The order is before hook, then service delete, then after hook, then success message. Any
     * exception along the way, including one from a hook, becomes an error message and is not
     * rethrown.
     */
    public void delete(T entity) {
        if (entity != null) {
            try {
                if (this.doBeforeDelete(entity)) {
                    this.getSuperEJB().delete(entity);
                    this.doAfterDelete();
                    this.showInfoMsg("Info", "删除成功！");
                } else {
                    this.showWarnMsg("Warn", "删除检核失败！");
                }
            } catch (Exception e) {
                this.showErrorMsg("Error", e.getMessage());
            }
        } else {
            this.showWarnMsg("Warn", "没有可删除数据！");
        }
    }

    /**
     * Warns and returns an empty outcome when nothing is selected. The two-argument overload sets
     * the entity first and stays silent on null.
     */
    public String edit(String path) {
        if (this.currentEntity != null) {
            return path;
        } else {
            this.showWarnMsg("Warn", "没有选择编辑数据!");
            return "";
        }
    }

    public String edit(T entity, String path) {
        if (entity != null) {
            this.setCurrentEntity(entity);
            return path;
        } else {
            return "";
        }
    }

    public String getReportPath() {
        return this.reportPath;
    }

    public String getReportOutputForamt() {
        return this.reportOutputFormat;
    }

    public String getReportOutputPath() {
        return this.reportOutputPath;
    }

    public String getReportViewContext() {
        return this.reportViewContext;
    }

    public String getReportViewPath() {
        return this.reportViewPath;
    }

    public EntityManager getEntityManager() {
        return em;
    }

    /**
     * Builds a new EntityManagerFactory from getPersistenceUnitName on each call and keeps only
     * the manager it creates.
     */
    public void setEntityManager() {
        EntityManagerFactory emf = Persistence.createEntityManagerFactory(this.getPersistenceUnitName());
        this.em = emf.createEntityManager();
    }

    public void handleDialogReturnWhenEdit(SelectEvent event) {

    }

    public void handleDialogReturnWhenNew(SelectEvent event) {

    }

    /**
     * Requires both an uploaded file and at least one of the current or new entity. The file name
     * is stored first because upload() builds its target path from getFileName().
     */
    protected void handleFileUpload(FileUploadEvent event) {
        try {
            this.file = event.getFile();
            if (this.file != null && (this.getCurrentEntity() != null || this.getNewEntity() != null)) {
                this.fileName = this.file.getFileName();

                this.upload();

                HttpServletResponse response
                        = (HttpServletResponse) FacesContext.getCurrentInstance().getExternalContext().getResponse();
                response.setCharacterEncoding("UTF-8");
                this.showInfoMsg("Info", getFileName() + "上传成功.");
            } else {
                this.showErrorMsg("Error", "文件或实体对象不存在");
            }
        } catch (IOException e) {
            this.showErrorMsg("Error", e.toString());
        }
    }

    public void handleFileUploadWhenEdit(FileUploadEvent event) {
        this.handleFileUpload(event);
    }

    public void handleFileUploadWhenNew(FileUploadEvent event) {
        this.handleFileUpload(event);
    }

    /**
     * Casts the selected row to T without a check, and routes it through setCurrentEntity so the
     * toolbar and navigation flags follow the selection.
     */
    public void handleRowSelect(SelectEvent event) {
        this.setCurrentEntity((T) event.getObject());
    }

    public void handleRowUnselect(UnselectEvent event) {
        this.setCurrentEntity(null);
    }

    /**
     * Precondition: model is non-null, because getModel() is dereferenced directly. With a
     * non-empty data list the first row becomes current; otherwise newEntity does.
     */
    public void init() {
        if (this.getModel().getDataList() != null && !this.model.getDataList().isEmpty()) {
            this.setCurrentEntity((T) this.getModel().getDataList().get(0));
        } else {
            this.setCurrentEntity(this.getNewEntity());
        }
    }

    public void notify(T entity) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void openDialog(String view) {
        openDialog(view, null);
    }

    /**
     * Supplies the default option modal=true. The three-argument overload lets callers pass their
     * own options.
     */
    protected void openDialog(String view, Map<String, List<String>> params) {
        Map<String, Object> options = new HashMap<>();
        options.put("modal", true);
        openDialog(view, options, params);
    }

    protected void openDialog(String view, Map<String, Object> options, Map<String, List<String>> params) {
        try {
            RequestContext.getCurrentInstance().openDialog(view, options, params);
        } catch (Exception e) {
            this.showMsg(null, null, e.getMessage());
        }
    }

    /**
     * Mirrors delete, but targets newEntity. On success doAfterPersist replaces newEntity with a
     * fresh instance, so the form is ready for the next record.
     */
    public void persist() {
        if (this.getNewEntity() != null) {
            try {
                if (this.doBeforePersist()) {
                    this.getSuperEJB().persist(this.getNewEntity());
                    this.doAfterPersist();
                    this.showInfoMsg("Info", "更新成功!");
                } else {
                    this.showWarnMsg("Warn", "更新前检查失败!");
                }
            } catch (Exception e) {
                this.showErrorMsg("Error", e.getMessage());
            }

        } else {
            this.showWarnMsg("Warn", "没有可更新数据!");
        }
    }

    /**
     * persist() turns its own failures into messages, so path is returned in those cases as well.
     */
    public String persist(String path) {
        try {
            this.persist();
            return path;
        } catch (Exception e) {
            return "";
        }
    }

    public void query() {

    }

    /**
     * Must be called before reportRunAndOutput. When reportClassLoader is set, it is placed in the
     * engine's app context under "PARENT_CLASSLOADER".
     */
    protected void reportInitAndConfig() {
        this.reportEngineConfig = new EngineConfig();
        if (this.reportClassLoader != null) {
            this.reportEngineConfig.getAppContext().put("PARENT_CLASSLOADER", this.reportClassLoader);
        }
    }

    /**
     * 该方法使用BIRT报表引擎生成单据.
     *
     * @param reportName 报表名称[.rptdesign]
     * @param params 报表需要包含参数
     * @param outputName 报表输出文件名[.xx]
     * @param outputFormat 报表输出类型
     * @param os 如果是响应，需赋值
     */
    protected void reportRunAndOutput(String reportName, HashMap params,
            String outputName, String outputFormat, OutputStream os) throws Exception {

        // Needs an output format plus either a file name or a stream. For example, outputName
        // "a.pdf" with a null format returns at once, without starting the platform.
        if ((outputName == null && os == null) || outputFormat == null) {
            return;
        }

        try {
            // The platform is started on every call and shut down in the finally block, so the
            // engine created here does not outlive the call.
            Platform.startup(this.reportEngineConfig);

            IReportEngineFactory factory = (IReportEngineFactory) Platform.createFactoryObject("org.eclipse.birt.report.engine.ReportEngineFactory");
            this.reportEngine = factory.createReportEngine(this.reportEngineConfig);

            IReportRunnable design = reportEngine.openReportDesign(reportName);
            IRunAndRenderTask task = reportEngine.createRunAndRenderTask(design);

            IRenderOption option;
            // "word" renders DOCX through the emitter named "docx", and "xls" renders through the
            // Excel emitter. Any other value
            // falls back to PDF and rewrites outputFormat so it matches the option.
            switch (outputFormat) {
                case "pdf":
                    option = new PDFRenderOption();
                    break;
                case "html":
                    option = new HTMLRenderOption();
                    break;
                case "word":
                    option = new DocxRenderOption();
                    outputFormat = "docx";
                    break;
                case "xls":
                    option = new EXCELRenderOption();
                    break;
                default:
                    option = new PDFRenderOption();
                    outputFormat = "pdf";
                    break;
            }

            ((RenderOption) option).setOutputFormat(outputFormat);
            // When both a stream and a file name are given, the stream wins and outputName is
            // ignored.
            if (os != null) {
                ((RenderOption) option).setOutputStream(os);
            } else {
                ((RenderOption) option).setOutputFileName(outputName);
            }
            task.setRenderOption(option);
            // The parameter map goes to the task unchanged, and validation runs before the report
            // is executed and rendered.
            task.setParameterValues(params);
            task.validateParameters();
            task.run();
            task.close();

        } catch (BirtException ex) {
            throw ex;
        } finally {
            Platform.shutdown();
        }
    }

    /**
     * 重置数据查询条件.
     */
    public void reset() {
        // Clears only the lazy model's filter fields. The query date, form id, name and state
        // fields keep their values.
        if (this.model != null && this.model.getFilterFields() != null) {
            this.model.getFilterFields().clear();
        }
    }

    /**
     * 获取实体类型的实例容器
     */
    public List<T> retrieve() {
        // Replaces entityList with everything findAll returns and hands back that same list.
        this.setEntityList(this.getSuperEJB().findAll());
        return this.entityList;
    }

    protected void showErrorMsg(String summary, String detail) {
        this.showMsg(FacesMessage.SEVERITY_ERROR, summary, detail);
    }

    protected void showInfoMsg(String summary, String detail) {
        this.showMsg(FacesMessage.SEVERITY_INFO, summary, detail);
    }

    protected void showWarnMsg(String summary, String detail) {
        this.showMsg(FacesMessage.SEVERITY_WARN, summary, detail);
    }

    /**
     * A null client id makes the message global rather than tied to a component.
     */
    protected void showMsg(FacesMessage.Severity severity, String summary, String detail) {
        FacesContext.getCurrentInstance().addMessage(null, new FacesMessage(severity, summary, detail));
    }

    /**
     * Moves one row forward. For example, with rows [a,b,c] and b current, indexOf gives 1, idx
     * becomes 2, and c becomes current. If the current entity is not in the list, indexOf gives
     * -1, idx becomes 0, and the first row is selected.
     */
    public void toNext() {
        if (this.model != null && !this.model.getDataList().isEmpty()) {
            int idx = this.model.getDataList().indexOf(this.currentEntity) + 1;
            if (idx < this.model.getDataList().size()) {
                this.setCurrentEntity((T) this.model.getDataList().get(idx));
            }
        }
    }

    /**
     * Moves one row back. With a current entity that is not in the list, idx is -2, so nothing
     * changes. On the first row idx is -1, which also leaves the selection as it is.
     */
    public void toPrev() {
        if (this.model != null && !this.model.getDataList().isEmpty()) {
            int idx = this.model.getDataList().indexOf(this.currentEntity) - 1;
            if (idx >= 0) {
                this.setCurrentEntity((T) this.model.getDataList().get(idx));
            }
        }
    }

    /**
     * Follows the same hook sequence as delete but calls the service's update. The error detail is
     * the exception's toString, not just its message.
     */
    public void update() {
        if (this.currentEntity != null) {
            try {
                if (this.doBeforeUpdate()) {
                    this.getSuperEJB().update(this.currentEntity);
                    this.doAfterUpdate();
                    this.showInfoMsg("Info", "更新成功!");
                } else {
                    this.showWarnMsg("Warn", "更新前检查失败!");
                }
            } catch (Exception e) {
                this.showErrorMsg("Error", e.toString());
            }
        } else {
            this.showWarnMsg("Warn", "没有可更新数据!");
        }
    }

    /**
     * Writes into the directory from getAppImgPath, creating it if it is missing. An IOException
     * is shown as a FATAL message and not rethrown, so handleFileUpload still reports success
     * afterwards.
     */
    protected void upload() throws IOException {
        try {
            HttpServletRequest request
                    = (HttpServletRequest) FacesContext.getCurrentInstance().getExternalContext().getRequest();
            request.setCharacterEncoding("UTF-8");

            InputStream in = this.file.getInputstream();

            File dir = new File(this.getAppImgPath());
            if (!dir.exists()) {
                dir.mkdirs();
            }

            // 仅保留客户端文件名的最后一段，防止写出目标目录
            String safeName = this.getFileName() == null ? null : new File(this.getFileName()).getName();
            OutputStream out = new FileOutputStream(new File(dir.getAbsolutePath() + "//" + safeName));

            // Copies in 1 KB chunks until read returns -1. A read of 0 bytes writes nothing and
            // the loop continues.
            int read = 0;
            byte[] bytes = new byte[1024];
            while ((read = in.read(bytes)) >= 0) {
                out.write(bytes, 0, read);
            }

            in.close();
            out.flush();
            out.close();
        } catch (IOException e) {
            FacesMessage msg = new FacesMessage(FacesMessage.SEVERITY_FATAL, "Fatal", e.toString());
            FacesContext.getCurrentInstance().addMessage(null, msg);
        }
    }

    /**
     * Runs the abstract action and returns path unconditionally.
     */
    public String unverify(String path) {
        this.unverify();
        return path;
    }

    public String verify(String path) {
        this.verify();
        return path;
    }

    public String view(String path) {
        if (this.currentEntity != null) {
            return path;
        } else {
            this.showWarnMsg("Warn", "没有选择查看数据!");
            return "";
        }
    }

    /**
     * Selects the entity, but returns the path only when it is non-empty. A null or empty path
     * yields "".
     */
    public String view(T entity, String path) {
        if (entity != null) {
            this.setCurrentEntity(entity);
            if (path != null && !"".equals(path)) {
                return path;
            } else {
                return "";
            }
        } else {
            this.showMsg(null, null, "没有选择查看数据!");
            return "";
        }
    }

    public T getCurrentEntity() {
        return currentEntity;
    }

    /**
     * Every selection change reruns setToolBar before the navigation flags are updated.
     */
    public void setCurrentEntity(T currentEntity) {
        this.currentEntity = currentEntity;
        this.setToolBar();

        // The flags are left untouched when the entity is null, has no id, or the model has no
        // rows, so they keep their previous values. Worked example with 3 rows: index 0 gives
        // prev=false and next=true, index 1 gives both true, and index 2 gives prev=true and
        // next=false. An entity not found in the list gives -1 and falls into the last branch,
        // which sets both to true.
        if (currentEntity != null
                && currentEntity.getId() != null
                && this.model != null && !this.model.getDataList().isEmpty()) {
            int idx = this.model.getDataList().indexOf(currentEntity);

            if (idx == 0 && this.model.getDataList().size() == 1) {
                this.setHasPrev(false);
                this.setHasNext(false);
            } else if (idx == 0 && this.model.getDataList().size() > 1) {
                this.setHasPrev(false);
                this.setHasNext(true);
            } else if (idx == this.model.getDataList().size() - 1) {
                this.setHasPrev(true);
                this.setHasNext(false);
            } else {
                this.setHasPrev(true);
                this.setHasNext(true);
            }
        }

    }

    public T getNewEntity() {
        return newEntity;
    }

    public void setNewEntity(T newEntity) {
        this.newEntity = newEntity;
    }

    public List<T> getEntityList() {
        return entityList;
    }

    public void setEntityList(List<T> entityList) {
        this.entityList = entityList;
    }

    public SuperEJB getSuperEJB() {
        return superEJB;
    }

    public void setSuperEJB(SuperEJB superEJB) {
        this.superEJB = superEJB;
    }

    public BaseLazyModel getModel() {
        return model;
    }

    public void setModel(BaseLazyModel model) {
        this.model = model;
    }

    /**
     * Delegates to BaseLib for the date shown in views.
     */
    public Date getDate() {
        return BaseLib.getDate();
    }

    public String getFileName() {
        return fileName;
    }

    public boolean isDoAdd() {
        return doAdd;
    }

    public boolean isDoEdit() {
        return doEdit;
    }

    public boolean isDoDel() {
        return doDel;
    }

    public boolean isDoPrt() {
        return doPrt;
    }

    public boolean isDoPriv() {
        return doPriv;
    }

    public boolean isDoCfm() {
        return doCfm;
    }

    public boolean isDoUnCfm() {
        return doUnCfm;
    }

    public boolean isDoAud() {
        return doAud;
    }

    public boolean isDoUnAud() {
        return doUnAud;
    }

    public Date getQueryDateBegin() {
        return queryDateBegin;
    }

    public void setQueryDateBegin(Date queryDateBegin) {
        this.queryDateBegin = queryDateBegin;
    }

    public Date getQueryDateEnd() {
        return queryDateEnd;
    }

    public void setQueryDateEnd(Date queryDateEnd) {
        this.queryDateEnd = queryDateEnd;
    }

    public String getQueryState() {
        return queryState;
    }

    public void setQueryState(String queryState) {
        this.queryState = queryState;
    }

    public String getQueryName() {
        return queryName;
    }

    public void setQueryName(String queryName) {
        this.queryName = queryName;
    }

    public String getQueryFormId() {
        return queryFormId;
    }

    public void setQueryFormId(String queryFormId) {
        this.queryFormId = queryFormId;
    }

    public boolean isHasNext() {
        return hasNext;
    }

    public void setHasNext(boolean hasNext) {
        this.hasNext = hasNext;
    }

    public boolean isHasPrev() {
        return hasPrev;
    }

    public void setHasPrev(boolean hasPrev) {
        this.hasPrev = hasPrev;
    }

}
