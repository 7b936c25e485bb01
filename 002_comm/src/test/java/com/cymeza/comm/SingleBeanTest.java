/*
 * Drives SuperSingleManagedBean through a small subclass backed by the in-memory Db helper. The
 * tests cover CRUD, stepping through the loaded page, lazy loading under filters, upload, JSON
 * output, dialogs and the entity manager. Before each test, Db is reset, the bean's data and image
 * folders point at a fresh temporary directory, and construct is called. The tests call Db.commit
 * after persist, update and delete before reading results back, and read user messages through
 * Db.lastMessage.
 */
package com.cymeza.comm;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.ArgumentMatchers.isNull;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.faces.component.UIComponent;
import javax.faces.component.behavior.Behavior;
import javax.json.Json;
import javax.json.JsonObject;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.primefaces.event.FileUploadEvent;
import org.primefaces.event.SelectEvent;
import org.primefaces.event.UnselectEvent;
import org.primefaces.model.SortOrder;
import org.primefaces.model.UploadedFile;

import com.cymeza.comm.Db.Master;

class SingleBeanTest {

    /**
     * The abstract hooks are empty, both folder paths return dir, and the persistence unit is
     * named test; ReportTest reuses this class.
     */
    static class Bean extends SuperSingleManagedBean<Master> {
        String dir;

        Bean() {
            super(Master.class);
            // The EJB and the lazy model are set in the constructor, so both exist before
            // construct runs, and the model reads through the same Db.Ejb.
            superEJB = new Db.Ejb<>(Master.class);
            model = new BaseLazyModel<Master>(superEJB);
        }

        @Override protected void buildJsonObject() {}
        @Override protected void buildJsonArray() {}
        @Override public String getAppDataPath() { return dir; }
        @Override public String getAppImgPath() { return dir; }
        @Override public String getPersistenceUnitName() { return "test"; }
        @Override public void print() {}
        @Override public void preview() {}
        @Override public void pull() {}
        @Override public void push() {}
        @Override protected void setToolBar() {}
        @Override public void unverify() {}
        @Override public void verify() {}
    }

    @TempDir
    File tmp;
    Bean bean;

    @BeforeEach
    void setUp() {
        Db.reset();
        bean = new Bean();
        // dir is set before construct, so the upload and JSON tests write into tmp.
        bean.dir = tmp.getPath();
        bean.construct();
    }

    /**
     * Creates, names, persists and commits an entity, then finds the stored copy by name through
     * retrieve. get throws if no row has that name, so names within a test should be distinct.
     */
    Master store(String name) {
        bean.create();
        bean.getNewEntity().name = name;
        bean.persist();
        Db.commit();
        return bean.retrieve().stream().filter(m -> name.equals(m.name)).findFirst().get();
    }

    /**
     * Loads the first ten rows in ascending order, with no sort field and no extra filters; the
     * model's own filter map still applies.
     */
    List<Master> load() {
        return bean.getModel().load(0, 10, null, SortOrder.ASCENDING, Collections.emptyMap());
    }

    @Test
    void createPersistEditUpdateViewDelete() {
        // Before create is called, the bean already holds a new entity that is also the current
        // one; after a persist, getNewEntity returns a different object.
        Master first = bean.getNewEntity();
        assertSame(first, bean.getCurrentEntity());
        Master m = store("a");
        assertEquals("更新成功!", Db.lastMessage());
        assertNotNull(m.getId());
        assertNotSame(first, bean.getNewEntity());

        assertEquals("edit", bean.edit(m, "edit"));
        m.name = "b";
        bean.update();
        Db.commit();
        assertEquals("b", ((Master) bean.getSuperEJB().findById(m.getId())).name);
        assertEquals("view", bean.view("view"));

        bean.delete();
        Db.commit();
        assertEquals("删除成功！", Db.lastMessage());
        assertTrue(bean.retrieve().isEmpty());
        assertNull(bean.getCurrentEntity());
        // With no current entity, edit returns an empty outcome instead of the one requested, and
        // a second delete only warns.
        assertEquals("", bean.edit("edit"));
        bean.delete();
        assertEquals("没有可删除数据！", Db.lastMessage());
    }

    @Test
    void browseWalksTheLoadedPage() {
        store("a");
        store("b");
        store("c");
        List<Master> page = load();
        // init makes the first row of the loaded page current; hasPrev and hasNext then follow the
        // position within that page.
        bean.init();
        assertEquals(page.get(0), bean.getCurrentEntity());
        assertFalse(bean.isHasPrev());
        assertTrue(bean.isHasNext());
        bean.toNext();
        assertTrue(bean.isHasPrev() && bean.isHasNext());
        bean.toNext();
        assertEquals("c", bean.getCurrentEntity().name);
        assertFalse(bean.isHasNext());
        // Stepping past either end leaves the current entity unchanged. From c, two toPrev calls
        // reach a and a third stays on a.
        bean.toNext();
        assertEquals("c", bean.getCurrentEntity().name);
        bean.toPrev();
        bean.toPrev();
        bean.toPrev();
        assertEquals("a", bean.getCurrentEntity().name);

        // Selecting a row makes the event's object current, and unselecting clears it.
        bean.handleRowSelect(new SelectEvent(mock(UIComponent.class), mock(Behavior.class), page.get(1)));
        assertEquals("b", bean.getCurrentEntity().name);
        bean.handleRowUnselect(new UnselectEvent(mock(UIComponent.class), mock(Behavior.class), page.get(1)));
        assertNull(bean.getCurrentEntity());
    }

    @Test
    void lazyModelLoadsUnderFiltersUntilReset() {
        store("apple");
        store("apricot");
        Master banana = store("banana");
        Map<String, Object> filters = bean.getModel().getFilterFields();
        // Filter values are used as given. ap% selects apple and apricot, while a bare ap matches
        // nothing, so the model adds no wildcards itself.
        filters.put("name", "ap%");
        assertEquals(2, load().size());
        assertEquals(2, bean.getModel().getRowCount());
        filters.put("name", "ap");
        assertTrue(load().isEmpty());
        filters.put("name", "banana");
        // The status filter N still finds banana, so rows stored here carry status N without it
        // being set.
        filters.put("status", "N");
        assertEquals(banana, load().get(0));
        // The string form of getRowKey finds the same row again through getRowData.
        assertEquals(banana, bean.getModel().getRowData(String.valueOf(bean.getModel().getRowKey(banana))));

        // reset empties the filter map object itself, as the reference taken earlier shows.
        bean.reset();
        assertTrue(filters.isEmpty());
        assertEquals(3, load().size());
        // Sorting by name descending with a page size of one returns only banana.
        assertEquals("banana", ((Master) bean.getModel().load(0, 1, "name", SortOrder.DESCENDING, null).get(0)).name);
    }

    @Test
    void uploadWritesIntoTheImageFolder() throws Exception {
        // A non-zero last byte makes any shortened copy fail the comparison.
        byte[] data = new byte[2500];
        data[2499] = 7;
        UploadedFile file = mock(UploadedFile.class);
        // The name is sent with a ../ prefix, yet the file lands directly in tmp as up.bin, while
        // the message keeps the name as it was sent.
        when(file.getFileName()).thenReturn("../up.bin");
        when(file.getInputstream()).thenReturn(new ByteArrayInputStream(data));
        bean.handleFileUploadWhenNew(new FileUploadEvent(mock(UIComponent.class), file));
        assertArrayEquals(data, Files.readAllBytes(new File(tmp, "up.bin").toPath()));
        assertEquals("../up.bin上传成功.", Db.lastMessage());
    }

    @Test
    void buildJsonFileWritesThroughBaseLib() throws Exception {
        JsonObject value = Json.createObjectBuilder().add("formid", "单据1").add("qty", 2).build();
        // tmp/data does not exist yet, so buildJsonFile must create the folder.
        bean.buildJsonFile(value, new File(tmp, "data").getPath(), "a.json");
        try (FileReader in = new FileReader(new File(tmp, "data/a.json"))) {
            assertEquals(value, Json.createReader(in).readObject());
        }
    }

    @Test
    void dialogsGoThroughRequestContext() {
        bean.openDialog("pick");
        // openDialog passes only a modal option and null parameters to the mocked request context.
        verify(Db.requestContext).openDialog(eq("pick"), eq(Collections.singletonMap("modal", true)), isNull());
        Master m = store("a");
        bean.setCurrentEntity(m);
        bean.closeDialog();
        verify(Db.requestContext).closeDialog(m);
        bean.setCurrentEntity(null);
        // With no current entity, closeDialog warns instead of closing.
        bean.closeDialog();
        assertEquals("没有选择数据!", Db.lastMessage());
    }

    @Test
    void entityManagerFromTheNamedUnit() {
        Master m = store("a");
        // The entity manager is built from the unit named by getPersistenceUnitName, test here,
        // and it sees rows committed through Db.
        bean.setEntityManager();
        assertEquals("a", bean.getEntityManager().find(Master.class, m.getId()).name);
    }
}
