/*
 * Adapts MergeData for schema changes. The final before and after methods delegate to
 * beforeModifySchema and afterModifySchema, and layer versions are read from the inherited
 * source-version map.
 */
package info.dravedor.got.merge;

import info.dravedor.got.database.Database;

@Deprecated
public abstract class MergeDBData extends AbstractMergeData {

    protected abstract void beforeModifySchema(Database sqlDatabase);

    protected abstract void afterModifySchema(Database sqlDatabase);

    protected final String getLayerSourceVersion(String layer) {
        return getSourceVersion(layer);
    }

    @Override
    public final void before(Database sqlDatabase) {
        beforeModifySchema(sqlDatabase);
    }

    @Override
    public final void after(Database sqlDatabase) {
        afterModifySchema(sqlDatabase);
    }
}
