/*
 * Backs a master-detail form page: one master entity of type T plus rows of one detail type D1,
 * all edited in memory and saved together. Detail edits are staged in three pending lists (added,
 * edited, deleted), and init puts those same list objects into maps keyed by detailEJB; persist,
 * update and delete hand the maps to superEJB in one call. The before-hooks reload the master,
 * check its status, load its rows by formid and stamp that formid into each row's pid. The
 * after-hooks empty the pending lists in place. construct must run before init, and detailEJB must
 * be set before init.
 */
package com.cymeza.comm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.primefaces.event.SelectEvent;
import org.primefaces.event.UnselectEvent;

/**
 * T 主表实体
 * D1 第一从表实体
 */
public abstract class FormMultiManagedBean<T extends FormEntity, D1 extends FormDetailEntity> extends FormSingleManagedBean<T> {
    
    /**
     * Instantiated reflectively by createDetail, so D1 needs an accessible no-argument
     * constructor.
     */
    protected Class<D1> detailClass;
    /**
     * Loads detail rows by the master's formid and serves as the key for this table's entries in
     * the three maps.
     */
    protected SuperEJB detailEJB;
    
    /**
     * Row built by createDetail but not yet confirmed; it is kept across calls so reopening the
     * editor reuses it instead of making another.
     */
    protected D1 newDetail;
    /**
     * Row being edited or selected; it is the same object as newDetail while a new row is being
     * entered.
     */
    protected D1 currentDetail;
    
    /**
     * Rows shown for the current master; confirmed new rows are appended here and deleted rows
     * removed before anything is saved.
     */
    protected List<D1> detailList;
    
    /**
     * Unsaved rows created in this session; doConfirmDetail and deleteDetail keep a row in this
     * list out of editedDetailList and deletedDetailList.
     */
    protected List<D1> addedDetailList;
    protected List<D1> editedDetailList;
    protected List<D1> deletedDetailList;
    
    /**
     * Pending changes per detail table, keyed by that table's EJB; the values are the pending list
     * objects themselves, so while the maps are in use those lists are emptied with clear rather
     * than replaced.
     */
    protected HashMap<SuperEJB, List<?>> detailAdded;
    protected HashMap<SuperEJB, List<?>> detailEdited;
    protected HashMap<SuperEJB, List<?>> detailDeleted;
    
    public FormMultiManagedBean(){}
    
    public FormMultiManagedBean(Class<T> entityClass, Class<D1> detailClass){
        this.entityClass = entityClass;
        this.detailClass = detailClass;
    }
    
    @Override
    public void construct(){
        addedDetailList = new ArrayList<>();
        editedDetailList = new ArrayList<>();
        deletedDetailList = new ArrayList<>();
        
        detailAdded = new HashMap<>();
        detailEdited = new HashMap<>();
        detailDeleted = new HashMap<>();
        
        super.construct();
    }
    
    @Override
    public void destory(){
        // Lists are cleared before being nulled, so the map entries, which still reference the
        // same objects, are emptied too.
        if (addedDetailList != null) addedDetailList.clear();
        if (editedDetailList != null) editedDetailList.clear();
        if (deletedDetailList != null) deletedDetailList.clear();
        
        setAddedDetailList(null);
        setEditedDetailList(null);
        setDeletedDetailList(null);
        
        super.destory();
    }
    
    @Override
    public void create(){
        // After the parent's create, the rows and pending changes of the previous form are emptied
        // in place, so the new master starts with none.
        super.create();
        
        if (detailList != null && !detailList.isEmpty()) detailList.clear();
        
        if (addedDetailList != null && !addedDetailList.isEmpty()) addedDetailList.clear();
        if (editedDetailList != null && !editedDetailList.isEmpty()) editedDetailList.clear();
        if (deletedDetailList != null && !deletedDetailList.isEmpty()) deletedDetailList.clear();
    }
    
    /**
     * Builds the new row once and reuses it until doConfirmDetail or an after-hook resets
     * newDetail; its seq comes from getMaxSeq over detailList. On a reflection failure the error
     * is logged and shown, and currentDetail gets whatever newDetail still holds, possibly null.
     */
    public void createDetail(){
        if ( getNewDetail() == null ){
            try {  
                newDetail = detailClass.newInstance();
                
                newDetail.setSeq(getMaxSeq(detailList));
            } catch ( InstantiationException | IllegalAccessException ex ) {
                Logger.getLogger(SuperSingleManagedBean.class.getName()).log(Level.SEVERE, null, ex);
                showErrorMsg("Error", ex.getMessage());
            }
        }
        setCurrentDetail(newDetail);
    }
    
    /**
     * Returns path, or "error" only when createDetail throws; reflection failures are caught
     * inside createDetail, so they still return path.
     */
    public String createDetail(String path){
        try {
            createDetail();
        }catch(Exception ex){
            return "error";
        }
        return path;
    }
    
    /**
     * Deletes the selected row through deleteDetail(D1) and then clears the selection; with
     * nothing selected only a warning is shown.
     */
    public void deleteDetail(){
        if (currentDetail != null){
            try {
                deleteDetail(currentDetail);
                
                setCurrentDetail(null);
            }catch(Exception ex){
                showErrorMsg("Error", ex.getMessage());
            }
        }else{
            showWarnMsg("Warn", "没有可删除数据");
        }
    }
    
    /**
     * A row found in addedDetailList was never saved, so dropping it from that list is enough. Any
     * other row leaves the edited list and is queued once for deletion. Matching relies on the
     * row's equals.
     */
    public void deleteDetail(D1 entity){
        if (entity != null){
            try {
                if (addedDetailList.contains(entity)){
                    addedDetailList.remove(entity);
                }else{
                    if (editedDetailList.contains(entity)) editedDetailList.remove(entity);
                    if (!deletedDetailList.contains(entity)) deletedDetailList.add(entity);
                }
                
                // Removing the row from detailList hides it from the page; storage changes only
                // when the master is saved.
                if (detailList.contains(entity)) getDetailList().remove(entity);
                
                showInfoMsg("Info", "删除成功");
            }catch(Exception ex){
                showErrorMsg("Error", ex.getMessage());
            }
        }else{
            showWarnMsg("Warn", "没有可删除数据");
        }
    }
    
    @Override
    protected boolean doAfterPersist() throws Exception{
        // The pending lists are cleared in place, not replaced, so the entries init put in the
        // maps stay valid for the next save; the parent's hook runs last and its result is
        // returned.
        getAddedDetailList().clear();
        getEditedDetailList().clear();
        getDeletedDetailList().clear();
        
        setNewDetail(null);
        setCurrentDetail(null);
        
        return super.doAfterPersist();
    }
    
    @Override
    protected boolean doAfterUpdate() throws Exception{
        // Same reset as doAfterPersist, after a successful update.
        getAddedDetailList().clear();
        getEditedDetailList().clear();
        getDeletedDetailList().clear();
        
        setNewDetail(null);
        setCurrentDetail(null);
        
        return super.doAfterUpdate();
    }
    
    @Override
    protected boolean doBeforeUpdate() throws Exception{
        // Stamps the master's formid as pid on added and edited rows; deleted rows are left as
        // loaded. Returns false without calling the parent when no master is selected.
        if (currentEntity != null){
        
            if (addedDetailList != null && !addedDetailList.isEmpty()){
                for (D1 detail:addedDetailList){
                    detail.setPid(((FormEntity)currentEntity).getFormid());
                }
            }
            
            if (editedDetailList != null && !editedDetailList.isEmpty()){
                for (D1 detail:editedDetailList){
                    detail.setPid(((FormEntity)currentEntity).getFormid());
                }
            }
            
            return super.doBeforeUpdate();
        }
        return false;
    }
    
    @Override
    protected boolean doBeforeDelete(T entity) throws Exception{
        try{            
            // Deletion is refused unless the stored master still exists with status "N"; for
            // example, a master stored with status "V" gives the warning and false.
            T e = (T)superEJB.findById(entity.getId());
            if (e == null || !"N".equals(e.getStatus())){
                showWarnMsg("Warn", "数据已被修改");
                return false;
            }
            
            if (detailList != null && !detailList.isEmpty()){
                detailList.clear();
            }
            // detailList now holds every stored row under the master's formid, and delete sends
            // that list for removal.
            detailList = detailEJB.findByPId(entity.getFormid());
            return true;
        }catch(Exception ex){
            // Any failure is rethrown as a plain Exception carrying only the message, which delete
            // shows to the user.
            throw new Exception(ex.getMessage());
        }
    }
    
    @Override
    protected boolean doBeforeUnverify() throws Exception{
        if (currentEntity == null){
            showWarnMsg("Warn", "没有可更新数据");
            return false;
        }else{
            // Passes only when the stored master has status "V"; it then reloads detailList by
            // formid and returns the parent's verdict.
            T e = (T)superEJB.findById(((FormEntity)currentEntity).getId());
            if (!"V".equals(e.getStatus())){
                showWarnMsg("Warn", "状态已变更");
                return false;
            }else{
                if (detailList != null && !detailList.isEmpty()){
                    detailList.clear();
                }
                detailList = detailEJB.findByPId(((FormEntity)currentEntity).getFormid());
                return super.doBeforeUnverify();
            }
        }
    }
    
    @Override
    protected boolean doBeforeVerify() throws Exception{
        if (currentEntity == null){
            showWarnMsg("Warn", "没有可更新数据!");
            return false;
        }else{
            // The reverse of doBeforeUnverify: any stored status other than "V", such as "N",
            // passes, and "V" gives a warning and false.
            T e = (T)superEJB.findById(((FormEntity)currentEntity).getId());
            if ("V".equals(e.getStatus())){
                showWarnMsg("Warn", "状态已变更!");
                return false;
            }else{
                if (detailList != null && !detailList.isEmpty()){
                    detailList.clear();
                }
                detailList = detailEJB.findByPId(((FormEntity)currentEntity).getFormid());
                return super.doBeforeVerify();
            }
        }
    }
    
    /**
     * If the selection is the pending new row, it is appended to addedDetailList and detailList
     * unless an equal row is already in either, and then both references are cleared. Otherwise
     * the selected stored row is queued as edited, except for a row already pending as an insert.
     */
    public void doConfirmDetail(){
        if (newDetail != null && newDetail.equals(currentDetail)){
            if (!addedDetailList.contains(newDetail)){
                boolean flag = true;
                // The loop checks every row without stopping early; if it finds a duplicate,
                // newDetail and currentDetail stay set and the row stays pending.
                for (D1 detail:detailList){
                    if (detail.equals(newDetail)) flag = false;
                }
                if (flag){
                    addedDetailList.add(newDetail);
                    detailList.add(newDetail);

                    setNewDetail(null);
                    setCurrentDetail(null);
                }
            }
        }else if (currentDetail != null){
            if (!addedDetailList.contains(currentDetail)){
                editedDetailList.add(currentDetail);
                
                setCurrentDetail(null);
            }
        }
    }
    
    public void editDetail(D1 entity){
        if (entity != null){
            setCurrentDetail(entity);
        }
    }
    
    /**
     * Returns path when a row is selected after the call, else ""; a null entity keeps any earlier
     * selection, so path can still be returned.
     */
    public String editDetail(D1 entity, String path){
        editDetail(entity);
        if (getCurrentDetail() != null){
            return path;
        }
        return "";
    }
    
    // returns the lowest unused seq, or max seq + 1 when there is no gap
    protected int getMaxSeq(List<? extends FormDetailEntity> list){
        // For example, seqs 1 and 3 give a maximum of 3, the scan finds 2 missing, and 2 is
        // returned; a null or empty list gives 1. Each candidate number scans the whole list, so
        // cost grows with the square of the row count.
        if (list == null || list.isEmpty()) return 1;
        int seq = 0;
        for (FormDetailEntity entity:list){
            if (entity.getSeq() > seq) seq = entity.getSeq();
        }
        boolean b = true;
        for (int i = 1; i <= seq; i++){
            boolean ret = true;
            for (FormDetailEntity entity:list){
                if (entity.getSeq() == i){
                    ret = false;
                    break;
                }
            }
            if (ret){
                return i;
            }
        }
        if (b){
            return seq + 1;
        }
        return 0;
    }
    
    public void handleDetailRowSelect(SelectEvent event){
        // Only the cast to FormDetailEntity is checked at run time; the cast to D1 is erased.
        setCurrentDetail((D1)((FormDetailEntity)event.getObject()));
    }
    
    public void handleDetailRowUnselect(UnselectEvent event){
        setCurrentDetail(null);
    }
    
    public void handleDialogReturnWhenDetailEdit(SelectEvent event){
        
    }
    
    public void handleDialogReturnWhenDetailNew(SelectEvent event){
        
    }
    
    @Override
    public void init(){
        // detailEJB must be set before this point; a HashMap accepts a null key, so an unset EJB
        // would file the lists under null.
        detailAdded.put(detailEJB, addedDetailList);
        detailEdited.put(detailEJB, editedDetailList);
        detailDeleted.put(detailEJB, deletedDetailList);
        
        super.init();
    }
    
    @Override
    public void persist(){
        if (getNewEntity() != null){
            try {
                // Nothing is sent when doBeforePersist returns false; the error message is shown
                // instead.
                if (doBeforePersist()){
                    // Rows of every detail table are stored under the new form's formid.
                    for (List<?> rows : detailAdded.values()) rows.forEach(detail -> ((FormDetailEntity) detail).setPid(newEntity.getFormid()));
                    for (List<?> rows : detailEdited.values()) rows.forEach(detail -> ((FormDetailEntity) detail).setPid(newEntity.getFormid()));
                    superEJB.persist(newEntity, detailAdded, detailEdited, detailDeleted);
                    
                    // Runs only if superEJB.persist returns without throwing; an exception skips
                    // it, so the pending lists are kept.
                    doAfterPersist();
                    
                    showInfoMsg("Info", "更新成功");
                }else{
                    showErrorMsg("Error", "更新前检核失败");
                }
            }catch(Exception ex){
                showErrorMsg("Error", ex.getMessage());
            }
        }else{
            showWarnMsg("Warn", "没有可更新数据");
        }
    }
    
    @Override
    public void update(){
        if (currentEntity != null){
            try {

                if (doBeforeUpdate()){
                    // doBeforeUpdate has already stamped the pids, so the rows in the maps carry
                    // the master's formid here.
                    superEJB.update(currentEntity, detailAdded, detailEdited, detailDeleted);
                    
                    doAfterUpdate();
                    
                    showInfoMsg("Info", "更新成功");
                }else{
                    showErrorMsg("Error", "更新前检核失败");
                }
                
            }catch(Exception ex){
                // Failures here are shown with toString, which includes the exception class name,
                // unlike the other handlers that show only the message.
                showErrorMsg("Error", ex.toString());
            }
        }else{
            showWarnMsg("Warn", "没有可更新数据");
        }
    }
    
    @Override
    public void delete(T entity){
        if (entity != null){
            try {
                if (doBeforeDelete(entity)){
                    
                    // register all details of the entity for deletion, then restore the pending list
                    detailDeleted.remove(detailEJB, deletedDetailList);
                    
                    // The two-argument remove drops the entry only while it still holds
                    // deletedDetailList; the key then points at every stored row that
                    // doBeforeDelete loaded.
                    detailDeleted.put(detailEJB, detailList);
                    
                    superEJB.delete(entity, detailDeleted);
                    
                    detailDeleted.remove(detailEJB, detailList);
                    
                    // Restoring deletedDetailList means later updates still send the user's
                    // pending deletions.
                    detailDeleted.put(detailEJB, deletedDetailList);
                    
                    doAfterDelete();

                    showInfoMsg("Info", "删除成功");
                }else{
                    showWarnMsg("Warn", "删除检核失败");
                }
            }catch(Exception ex){
                showErrorMsg("Error", ex.getMessage());
            }
        }else{
            showWarnMsg("Warn", "没有可删除数据");
        }
    }
    
    @Override
    public void setCurrentEntity(T currentEntity){
        super.setCurrentEntity(currentEntity);
        
        if (detailList != null){
            detailList.clear();
        }
        
        if (currentEntity != null && currentEntity.getFormid() != null){
            setDetailList(detailEJB.findByPId(currentEntity.getFormid()));
        }
        
        if (detailList == null){
            detailList = new ArrayList<>();
        }
    }
    
    public SuperEJB getDetailEJB() {
        return detailEJB;
    }

    public void setDetailEJB(SuperEJB detailEJB) {
        this.detailEJB = detailEJB;
    }

    public D1 getNewDetail() {
        return newDetail;
    }

    public void setNewDetail(D1 newDetail) {
        this.newDetail = newDetail;
    }

    public D1 getCurrentDetail() {
        return currentDetail;
    }

    public void setCurrentDetail(D1 currentDetail) {
        this.currentDetail = currentDetail;
    }

    public List<D1> getDetailList() {
        return detailList;
    }

    public void setDetailList(List<D1> detailList) {
        this.detailList = detailList;
    }

    public List<D1> getAddedDetailList() {
        return addedDetailList;
    }

    public void setAddedDetailList(List<D1> addedDetailList) {
        this.addedDetailList = addedDetailList;
    }

    public List<D1> getEditedDetailList() {
        return editedDetailList;
    }

    public void setEditedDetailList(List<D1> editedDetailList) {
        this.editedDetailList = editedDetailList;
    }

    public List<D1> getDeletedDetailList() {
        return deletedDetailList;
    }

    public void setDeletedDetailList(List<D1> deletedDetailList) {
        this.deletedDetailList = deletedDetailList;
    }
}
