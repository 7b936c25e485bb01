/*
 * Backs a master page with two detail tables, adding a second row type D2 on top of the one-table
 * bean it extends. The second table mirrors the first: a pending new row, a selected row, the
 * shown rows and three pending lists. init puts those lists into the inherited detailAdded,
 * detailEdited and detailDeleted maps under detailEJB2. Rows of this table are linked to the
 * master by its id; they are loaded on selection and before delete, and stamped as pid before
 * update. construct must run before init, and detailEJB2 must be set before init.
 */
package com.cymeza.comm;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.primefaces.event.SelectEvent;
import org.primefaces.event.UnselectEvent;

/**
 * T 主表实体
 * D1 第一从表实体
 * D2 第二从表实体
 */
public abstract class SuperMulti2ManagedBean<T extends SuperEntity, D1 extends SuperDetailEntity, D2 extends SuperDetailEntity> extends SuperMultiManagedBean<T, D1> {
    
    /**
     * Instantiated reflectively by createDetail2, so D2 needs an accessible no-argument
     * constructor.
     */
    protected Class<D2> detailClass2;
    /**
     * Loads second-table rows by the master's id and keys this table's entries in the inherited
     * maps.
     */
    protected SuperEJB detailEJB2;
    
    /**
     * Unconfirmed new row, reused by createDetail2 until it is confirmed or reset.
     */
    protected D2 newDetail2;
    protected D2 currentDetail2;
    
    /**
     * Second-table rows shown for the current master; they change in memory until the master is
     * saved.
     */
    protected List<D2> detailList2;
    
    /**
     * Pending inserts; doConfirmDetail2 and deleteDetail2 keep rows in this list out of the edited
     * and deleted lists.
     */
    protected List<D2> addedDetailList2;
    protected List<D2> editedDetailList2;
    protected List<D2> deletedDetailList2;
    
    public SuperMulti2ManagedBean(){}
    
    public SuperMulti2ManagedBean(Class<T> entityClass, Class<D1> detailClass, Class<D2> detailClass2){
        this.entityClass = entityClass;
        this.detailClass = detailClass;
        this.detailClass2 = detailClass2;
    }
    
    @Override
    public void construct(){
        // The second table's pending lists are created before the parent's construct; init reads
        // them, so construct must come first.
        setAddedDetailList2(new ArrayList<>());
        setEditedDetailList2(new ArrayList<>());
        setDeletedDetailList2(new ArrayList<>());
        
        super.construct();
    }
    
    @Override
    public void destory(){
        // Lists are cleared before being nulled, so map entries that reference the same lists are
        // emptied too.
        if (getAddedDetailList2() != null) getAddedDetailList2().clear();
        if (getEditedDetailList2() != null) getEditedDetailList2().clear();
        if (getDeletedDetailList2() != null) getDeletedDetailList2().clear();
        
        setAddedDetailList2(null);
        setEditedDetailList2(null);
        setDeletedDetailList2(null);
        
        super.destory();
    }
    
    @Override
    public void create(){
        // Runs the parent's reset, then empties the second table's rows and pending lists in
        // place.
        super.create();
        
        if (detailList2 != null && !detailList2.isEmpty()) detailList2.clear();
        
        if (addedDetailList2 != null && !addedDetailList2.isEmpty()) addedDetailList2.clear();
        if (editedDetailList2 != null && !editedDetailList2.isEmpty()) editedDetailList2.clear();
        if (deletedDetailList2 != null && !deletedDetailList2.isEmpty()) deletedDetailList2.clear();
    }
    
    /**
     * Builds the new row once and reuses it until it is confirmed or reset; its seq comes from the
     * inherited getMaxSeq over detailList2.
     */
    public void createDetail2(){
        if ( getNewDetail2() == null ){
            try {  
                newDetail2 = detailClass2.newInstance();
                
                newDetail2.setSeq(getMaxSeq(detailList2));
            } catch ( InstantiationException | IllegalAccessException ex ) {
                Logger.getLogger(SuperSingleManagedBean.class.getName()).log(Level.SEVERE, null, ex);
                showErrorMsg("Error", ex.getMessage());
            }
        }
        setCurrentDetail2(newDetail2);
    }
    
    /**
     * Returns path unless createDetail2 throws, in which case it returns "error"; reflection
     * failures are handled inside createDetail2 and still return path.
     */
    public String createDetail2(String path){
        try {
            createDetail2();
        }catch(Exception ex){
            return "error";
        }
        return path;
    }
    
    /**
     * Deletes the selected second-table row and clears the selection, or shows a warning when none
     * is selected.
     */
    public void deleteDetail2(){
        if (currentDetail2 != null){
            try {
                deleteDetail2(currentDetail2);
                
                setCurrentDetail2(null);
            }catch(Exception ex){
                showErrorMsg("Error", ex.getMessage());
            }
        }else{
            showWarnMsg("Warn", "没有可删除数据");
        }
    }
    
    /**
     * An unsaved row (one in addedDetailList2) is simply dropped; a stored row leaves the edited
     * list and is queued once for deletion. Either way it leaves detailList2.
     */
    public void deleteDetail2(D2 entity){
        if (entity != null){
            try {
                if (addedDetailList2.contains(entity)){
                    addedDetailList2.remove(entity);
                }else{
                    if (editedDetailList2.contains(entity)) editedDetailList2.remove(entity);
                    if (!deletedDetailList2.contains(entity)) deletedDetailList2.add(entity);
                }
                
                if (detailList2.contains(entity)) getDetailList2().remove(entity);
                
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
        // The second table's pending state is reset in place, keeping the map entries valid, and
        // then the parent's hook runs.
        getAddedDetailList2().clear();
        getEditedDetailList2().clear();
        getDeletedDetailList2().clear();
        
        setNewDetail2(null);
        setCurrentDetail2(null);
        
        return super.doAfterPersist();
    }
    
    @Override
    protected boolean doAfterUpdate() throws Exception{
        // Same reset, after a successful update.
        getAddedDetailList2().clear();
        getEditedDetailList2().clear();
        getDeletedDetailList2().clear();
        
        setNewDetail2(null);
        setCurrentDetail2(null);
        
        return super.doAfterUpdate();
    }
    
    @Override
    protected boolean doBeforeUpdate() throws Exception{
        // Stamps the master's id as pid on added and edited second-table rows, then returns the
        // parent's check; returns false when no master is selected.
        if (currentEntity != null){
        
            if (addedDetailList2 != null && !addedDetailList2.isEmpty()){
                for (D2 detail:addedDetailList2){
                    detail.setPid(((SuperEntity)currentEntity).getId());
                }
            }
            
            if (editedDetailList2 != null && !editedDetailList2.isEmpty()){
                for (D2 detail:editedDetailList2){
                    detail.setPid(((SuperEntity)currentEntity).getId());
                }
            }
            
            return super.doBeforeUpdate();
        }
        return false;
    }
    
    @Override
    protected boolean doBeforeDelete(T entity) throws Exception{
        // This override does not call the parent's doBeforeDelete, so the whole check is here: the
        // stored master must exist with status "N". It then loads both tables' rows by the
        // master's id, for delete to remove.
        try{            
            T e = (T)superEJB.findById(entity.getId());
            if (e == null || !"N".equals(e.getStatus())){
                showWarnMsg("Warn", "数据已被修改");
                return false;
            }
            
            if (detailList != null && !detailList.isEmpty()){
                detailList.clear();
            }
            if (detailList2 != null && !detailList2.isEmpty()){
                detailList2.clear();
            }
            detailList = detailEJB.findByPId(entity.getId());
            detailList2 = detailEJB2.findByPId(entity.getId());
            return true;
        }catch(Exception ex){
            throw new Exception(ex.getMessage());
        }
    }
    
    
    
    /**
     * The pending new row is added to addedDetailList2 and detailList2 unless an equal row is
     * already in either, and then both references are cleared. Otherwise the selected stored row
     * is queued as edited, skipping any row already pending as an insert.
     */
    public void doConfirmDetail2(){
        if (newDetail2 != null && newDetail2.equals(currentDetail2)){
            if (!addedDetailList2.contains(newDetail2) && !detailList2.contains(newDetail2)){
                addedDetailList2.add(newDetail2);
                detailList2.add(newDetail2);
                
                setNewDetail2(null);
                setCurrentDetail2(null);
            }
        }else if (currentDetail2 != null){
            if (!addedDetailList2.contains(currentDetail2)){
                editedDetailList2.add(currentDetail2);
                
                setCurrentDetail2(null);
            }
        }
    }
    
    public void editDetail2(D2 entity){
        if (entity != null){
            setCurrentDetail2(entity);
        }
    }
    
    /**
     * Returns path when a row is selected after the call, else ""; a null entity leaves any
     * earlier selection in place.
     */
    public String editDetail2(D2 entity, String path){
        editDetail2(entity);
        if (getCurrentDetail2() != null){
            return path;
        }
        return "";
    }
    
    public void handleDetail2RowSelect(SelectEvent event){
        // Only the cast to SuperDetailEntity is checked at run time; the cast to D2 is erased.
        setCurrentDetail2((D2)((SuperDetailEntity)event.getObject()));
    }
    
    public void handleDetail2RowUnselect(UnselectEvent event){
        setCurrentDetail2(null);
    }
    
    public void handleDialogReturnWhenDetail2Edit(SelectEvent event){
        
    }
    
    public void handleDialogReturnWhenDetail2New(SelectEvent event){
        
    }
    
    @Override
    public void init(){
        // The second table's lists go into the inherited maps before the parent's init; detailEJB2
        // is the key, so it must be set first.
        detailAdded.put(detailEJB2, addedDetailList2);
        detailEdited.put(detailEJB2, editedDetailList2);
        detailDeleted.put(detailEJB2, deletedDetailList2);
        
        super.init();
    }
    
    
    
    @Override
    public void delete(T entity){
        if (entity != null){
            try {
                if (doBeforeDelete(entity)){
                    
                    // register all details of the entity for deletion, then restore the pending lists
                    detailDeleted.remove(detailEJB, deletedDetailList);
                    detailDeleted.remove(detailEJB2, deletedDetailList2);
                    
                    // Each two-argument remove drops an entry only while it still holds that
                    // pending list; both keys then point at every stored row that doBeforeDelete
                    // loaded.
                    detailDeleted.put(detailEJB2, detailList2);
                    detailDeleted.put(detailEJB, detailList);
                    
                    superEJB.delete(entity, detailDeleted);
                    
                    detailDeleted.remove(detailEJB, detailList);
                    detailDeleted.remove(detailEJB2, detailList2);
                    
                    // Restoring the pending-deletion lists means later saves still see the user's
                    // deletions.
                    detailDeleted.put(detailEJB2, deletedDetailList2);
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
        // After the parent's setCurrentEntity, detailList2 is emptied and reloaded by the new
        // master's id. With no master, no id, or a null result, it ends as an empty list, never
        // null.
        super.setCurrentEntity(currentEntity);
        
        if (detailList2 != null){
            detailList2.clear();
        }
        
        if (currentEntity != null && currentEntity.getId() != null){
            setDetailList2(detailEJB2.findByPId(currentEntity.getId()));
        }
        
        if (detailList2 == null){
            detailList2 = new ArrayList<>();
        }
    }
    
    public SuperEJB getDetailEJB2() {
        return detailEJB2;
    }

    public void setDetailEJB2(SuperEJB detailEJB2) {
        this.detailEJB2 = detailEJB2;
    }

    public D2 getNewDetail2() {
        return newDetail2;
    }

    public void setNewDetail2(D2 newDetail2) {
        this.newDetail2 = newDetail2;
    }

    public D2 getCurrentDetail2() {
        return currentDetail2;
    }

    public void setCurrentDetail2(D2 currentDetail2) {
        this.currentDetail2 = currentDetail2;
    }

    public List<D2> getDetailList2() {
        return detailList2;
    }

    public void setDetailList2(List<D2> detailList2) {
        this.detailList2 = detailList2;
    }

    public List<D2> getAddedDetailList2() {
        return addedDetailList2;
    }

    public void setAddedDetailList2(List<D2> addedDetailList2) {
        this.addedDetailList2 = addedDetailList2;
    }

    public List<D2> getEditedDetailList2() {
        return editedDetailList2;
    }

    public void setEditedDetailList2(List<D2> editedDetailList2) {
        this.editedDetailList2 = editedDetailList2;
    }

    public List<D2> getDeletedDetailList2() {
        return deletedDetailList2;
    }

    public void setDeletedDetailList2(List<D2> deletedDetailList2) {
        this.deletedDetailList2 = deletedDetailList2;
    }
    
}
