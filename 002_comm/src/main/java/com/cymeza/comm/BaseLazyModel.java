/*
 * Feeds a PrimeFaces lazy table one page at a time. Each load asks the EJB for the count and then
 * the page, both under the model's own filterFields map, not the filters argument PrimeFaces
 * passes. The page is kept in dataList, and row keys are entity ids, so a selected key is resolved
 * only among the rows of that page.
 */
package com.cymeza.comm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.primefaces.model.LazyDataModel;
import org.primefaces.model.SortOrder;

/**
 * 懒加载数据集合: loads one page at a time through a SuperEJB, under the filter fields.
 *
 * @param <T> Entity
 */
public class BaseLazyModel<T extends BaseEntity> extends LazyDataModel<T> {

    protected SuperEJB superEJB;

    /**
     * 最近一次加载的数据
     */
    protected List<T> dataList = new ArrayList<>();

    /**
     * 查询条件: 属性名 -> 值
     */
    protected Map<String, Object> filterFields = new HashMap<>();

    public BaseLazyModel(SuperEJB superEJB) {
        this.superEJB = superEJB;
    }

    @Override
    public List<T> load(int first, int pageSize, String sortField, SortOrder sortOrder, Map<String, Object> filters) {
        // Counted first, under the same filters, so the paginator's total matches the page.
        this.setRowCount(superEJB.getRowCount(filterFields));
        // Only DESCENDING sorts descending, so UNSORTED counts as ascending; a null sortField
        // orders by id.
        dataList = superEJB.findByFilters(filterFields, first, pageSize, sortField, sortOrder != SortOrder.DESCENDING);
        return dataList;
    }

    @Override
    public Object getRowKey(T entity) {
        return entity.getId();
    }

    @Override
    public T getRowData(String rowKey) {
        for (T entity : dataList) {
            // String.valueOf turns an unsaved row's null id into "null".
            if (String.valueOf(entity.getId()).equals(rowKey)) {
                return entity;
            }
        }
        // A key not on the loaded page gives null.
        return null;
    }

    public List<T> getDataList() {
        return dataList;
    }

    public Map<String, Object> getFilterFields() {
        return filterFields;
    }

}
