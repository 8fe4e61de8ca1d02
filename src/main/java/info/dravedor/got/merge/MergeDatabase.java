/*
 * Declares operations that validate, compare, sync and modify a database against data
 * dictionaries, reporting progress through a ProgressMonitor.
 */
package info.dravedor.got.merge;

import info.dravedor.got.Table;
import info.dravedor.got.database.Database;
import info.dravedor.got.datadictionary.Datadictionary;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

public interface MergeDatabase {

    void validateGotDatabase(Datadictionary gotDatadictionary, Database sqlDatabase, ProgressMonitor monitor);

    void syncDatabaseTable(Table table, Database sqlDatabase);

    void validateDatabaseData(Datadictionary leftDatadictionary, Datadictionary rightDatadictionary, Database sqlDatabase, ProgressMonitor monitor);

    void compareGotDatabase(Datadictionary leftDatadictionary, Datadictionary rightDatadictionary, ProgressMonitor monitor);

    /**
     * This convenience form calls the full modifyDatabase with an empty MergeData list, so no
     * before/after hooks are passed along.
     */
    default void modifyDatabase(Collection<String> dependentTemplates, Datadictionary leftDatadictionary,
                                Datadictionary rightDatadictionary, Database sqlDatabase, ProgressMonitor monitor) {
        modifyDatabase(dependentTemplates, leftDatadictionary, rightDatadictionary, sqlDatabase, Collections.emptyList(), monitor);
    }

    /**
     * In the full form, implementations receive the caller's MergeData list alongside the two
     * dictionaries, the target database and the dependent template names.
     */
    void modifyDatabase(Collection<String> dependentTemplates, Datadictionary leftDatadictionary,
                        Datadictionary rightDatadictionary, Database sqlDatabase, List<MergeData> mergeData, ProgressMonitor monitor);
}
