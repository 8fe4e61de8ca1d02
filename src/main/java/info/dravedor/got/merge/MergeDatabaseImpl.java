/*
 * Compares a dictionary's table model with a live database schema or with a second dictionary.
 * Each difference is reported as a message through a ProgressMonitor, and the database can be
 * altered to match. Each public method that takes a monitor calls onStart first and onComplete in
 * a finally block, and passes caught failures to onException instead of rethrowing them.
 * Dictionary-to-database checks pair tables, columns and indexes by name, following
 * database.isIdentifierCS for letter case; dictionary-to-dictionary work pairs them by id, so
 * renames are recognised. A Component field has no column of its own: each array item is stored as
 * a column named field_item, and modifyDatabase runs the private helpers in a fixed order inside
 * one transaction.
 */
package info.dravedor.got.merge;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import info.dravedor.got.GOTDataType;
import info.dravedor.got.Table;
import info.dravedor.got.TableField;
import info.dravedor.got.TableField.ArrayItem;
import info.dravedor.got.TableIndex;
import info.dravedor.got.database.Database;
import info.dravedor.got.database.DatabaseType;
import info.dravedor.got.datadictionary.Datadictionary;
import info.dravedor.got.utils.GOTPropertyUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import org.apache.log4j.Logger;
import org.dom4j.Element;

/**
 * Holds no state besides the static logger. Every result is either a monitor message or a call on
 * the Database passed in, so nothing carries over from one call to the next.
 */
public class MergeDatabaseImpl implements MergeDatabase {
	private static Logger log = Logger.getLogger(MergeDatabaseImpl.class);

	/**
	 * Reads both table lists concurrently, then runs two directional passes concurrently: each
	 * dictionary table against its database match, and each database table against its dictionary
	 * match. The outer get() blocks until both passes end, so onComplete runs only after every
	 * finding has been reported. Because the passes use parallel streams, monitor.onWorked can be
	 * called from several threads at once and in no fixed order. Any monitor passed in has to cope
	 * with that.
	 */
	@Override
	public void validateGotDatabase(final Datadictionary datadictionary, final Database database,
			final ProgressMonitor monitor) {
		log.info("validateGotDatabase...");
		long startTimeMillis = System.currentTimeMillis();
		try {
			monitor.onStart();
			// Both supplyAsync calls run on the common ForkJoinPool. thenAcceptBoth starts the
			// comparison only once both lists are available; if either read fails, the comparison
			// lambda never runs.
			CompletableFuture.supplyAsync(() -> {
				log.debug("reader Datadictionary Tables");
				final Collection<Table> datadictionaryTables = datadictionary.readerTables();
				return datadictionaryTables;
			}).thenAcceptBoth(CompletableFuture.supplyAsync(() -> {
				log.debug("reader Database Tables");
				final Collection<Table> databaseTables = database.readerTables();
				return databaseTables;
			}), (final Collection<Table> datadictionaryTables, final Collection<Table> databaseTables) -> {
				final long startTimeMills = System.currentTimeMillis();
				try {
					CompletableFuture.allOf(
							CompletableFuture.runAsync(() -> datadictionaryTables.parallelStream()
									.forEach(datadictionaryTable -> {
										// This is a linear search for each dictionary table, so
										// the cost grows with the product of the two table counts.
										// Null entries in the database list are skipped. With
										// case-insensitive identifiers, ORDERS and orders are
										// treated as the same table. If several tables match,
										// findFirst keeps the first one found.
										final Optional<Table> databaseTableOption = databaseTables.stream()
																							.filter(databaseTable -> {
													if (databaseTable == null) {
														return false;
													}

													if (database.isIdentifierCS()) {
														return databaseTable.getGOTTableName()
																			.equals(datadictionaryTable.getGOTTableName());
													}
													return databaseTable.getGOTTableName()
																		.equalsIgnoreCase(datadictionaryTable.getGOTTableName());
												}).findFirst();
										// Passing null tells the callee that the table is missing
										// from the database. The callee then reports that once and
										// checks nothing else.
										doValidateGotTableToDatabase(datadictionaryTable,
												databaseTableOption.isPresent()?databaseTableOption.get():null,
												database, monitor);
									})),
							CompletableFuture.runAsync(() -> databaseTables.parallelStream().forEach(databaseTable -> {
								// Mirror of the search above with the roles swapped. It uses the
								// same null skip and the same case rule, so the two passes always
								// agree on which pairs match.
								final Optional<Table> datadictionaryTableOption = datadictionaryTables.stream()
																									.filter(datadictionaryTable -> {
													if (datadictionaryTable == null) {
														return false;
													}

													if (database.isIdentifierCS()) {
														return datadictionaryTable.getGOTTableName()
																				.equals(databaseTable.getGOTTableName());
													}
													return datadictionaryTable.getGOTTableName()
																			.equalsIgnoreCase(databaseTable.getGOTTableName());
												}).findFirst();
								// Null here means the database holds a table that the dictionary
								// does not define.
								doValidateDatabaseTableToGot(databaseTable,
										datadictionaryTableOption.isPresent() ? datadictionaryTableOption.get() : null,
										database, monitor);
							}))).get();
				} catch (ExecutionException | InterruptedException e1) {
					// A failure inside either pass reaches this point wrapped in
					// ExecutionException. It is reported, but the timing log still runs and the
					// outer get() returns normally.
					monitor.onException(e1);
				}
				log.debug(String.format("database <--> got compare %s ms",
						(System.currentTimeMillis() - startTimeMills)));
			}).get();
		} catch (Exception e) {
			// Catches failures in reading either table list. These reach the outer get() wrapped
			// in ExecutionException, because the comparison stage depends on both reads.
			monitor.onException(e);
		} finally {
			// Runs after onException as well, so a monitor always sees onStart followed by
			// onComplete.
			monitor.onComplete();
		}
		log.debug(String.format("validateGotDatabase finish %s ms",
												(System.currentTimeMillis() - startTimeMillis)));
	}

	/**
	 * databaseTable is null when the table is missing from the database. That is reported once, and
	 * the column and index checks are skipped.
	 */
	private void doValidateGotTableToDatabase(final Table datadictionaryTable, final Table databaseTable,
			final Database database, final ProgressMonitor monitor) {
		if (databaseTable == null) {
			monitor.onWorked(datadictionaryTable.getTableId(), datadictionaryTable.getTableName(),
					String.format("数据库【%s】表不存在", datadictionaryTable.getTableName()));
			return;
		}

		// Primary indexes are compared by logical name only, case-sensitively and without looking
		// at their columns. A primary index missing on either side is reported the same way as a
		// differently named one.
		TableIndex pk_datadictionary  = datadictionaryTable.getPrimaryIndex();
		TableIndex pk_database = databaseTable.getPrimaryIndex();

		if (pk_datadictionary == null ||
			pk_database == null ||
			!pk_datadictionary.getIndexName().equals(pk_database.getIndexName())) {
			monitor.onWorked(datadictionaryTable.getTableId(), datadictionaryTable.getTableName(),
					String.format("【%s】主键索引不一致", datadictionaryTable.getTableName()));
		}

		final List<TableField> datadictionaryFields = datadictionaryTable.getTableFields();
		for (final TableField datadictionaryField : datadictionaryFields) {
			// A Component field is checked through its item columns. For field ADDR with item
			// CITY, the column looked up is ADDR_CITY, under the database's case rule.
			if (datadictionaryField.getDataType() == GOTDataType.Component) {
				final List<ArrayItem> datadictionaryArrayItems = datadictionaryField.getArrayItems();
				for (final ArrayItem datadictionaryArrayItem : datadictionaryArrayItems) {
					final TableField databaseField = databaseTable.getTableFieldByName(
														String.format("%s_%s",
																		datadictionaryField.getDBFieldName(),
																		datadictionaryArrayItem.getItemName()),
														database.isIdentifierCS());
					if (databaseField == null) {
						monitor.onWorked(datadictionaryTable.getTableId(), datadictionaryTable.getTableName(),
								String.format("数据库【%s】表不存在【%s_%s】字段", datadictionaryTable.getTableName(),
										datadictionaryField.getFieldName(), datadictionaryArrayItem.getItemName()));
					} else {
						// A type mismatch is reported on its own. Length or scale is compared only
						// when the types agree, so one item yields at most one message: String
						// items compare max length, and Decimal items compare scale.
						if (datadictionaryArrayItem.getDataType() != databaseField.getDataType()) {
							monitor.onWorked(datadictionaryTable.getTableId(),
									datadictionaryTable.getTableName(),
									String.format("【%s】表【%s】字段维度项【%s】数据类型不一致【GOT：%s，数据库：%s】",
											datadictionaryTable.getTableName(), datadictionaryField.getFieldName(),
											datadictionaryArrayItem.getItemName(),
											datadictionaryArrayItem.getDataType(), databaseField.getDataType()));
						} else {
							if (datadictionaryArrayItem.getDataType() == GOTDataType.String) {
								if (datadictionaryArrayItem.getMax_length() != databaseField.getMax_length()) {
									monitor.onWorked(datadictionaryTable.getTableId(),
											datadictionaryTable.getTableName(),
											String.format("【%s】表【%s_%s】字段长度【GOT：%s，数据库：%s】不一致",
													datadictionaryTable.getTableName(),
													datadictionaryField.getFieldName(),
													datadictionaryArrayItem.getItemName(),
													datadictionaryArrayItem.getMax_length(),
													databaseField.getMax_length()));
								}
							}
							if (datadictionaryArrayItem.getDataType() == GOTDataType.Decimal) {
								if (datadictionaryArrayItem.getScale() != databaseField.getScale()) {
									monitor.onWorked(datadictionaryTable.getTableId(),
											datadictionaryTable.getTableName(),
											String.format("【%s】表【%s_%s】字段小数位数【GOT：%s ，数据库：%s】不一致",
													datadictionaryTable.getTableName(),
													datadictionaryField.getFieldName(),
													datadictionaryArrayItem.getItemName(),
													datadictionaryArrayItem.getScale(),
													databaseField.getScale()));
								}
							}
						}
					}
				}
			} else {
				// A plain field is looked up by its database column name under the database's case
				// rule.
				final TableField databaseField = databaseTable.getTableFieldByName(datadictionaryField.getDBFieldName(),
																				database.isIdentifierCS());
				if (databaseField == null) {
					monitor.onWorked(datadictionaryTable.getTableId(), datadictionaryTable.getTableName(),
							String.format("数据库【%s】表不存在【%s】字段", datadictionaryTable.getTableName(),
									datadictionaryField.getFieldName()));
					continue;
				} else {
					// Uses the same ladder as for items: type first, then String length or Decimal
					// scale. Nullability is compared only for Date, Time and DateTime fields,
					// never for other types.
					if (datadictionaryField.getDataType() != databaseField.getDataType()) {
						monitor.onWorked(datadictionaryTable.getTableId(), datadictionaryTable.getTableName(),
								String.format("【%s】表【%s】字段数据类型不一致【GOT：%s，数据库：%s】",
										datadictionaryTable.getTableName(), databaseField.getFieldName(),
										datadictionaryField.getDataType(), databaseField.getDataType())

						);
					} else {
						if (datadictionaryField.getDataType() == GOTDataType.String) {
							if (datadictionaryField.getMax_length() != databaseField.getMax_length()) {
								monitor.onWorked(datadictionaryTable.getTableId(), datadictionaryTable.getTableName(),
										String.format("【%s】表【%s】字段长度【GOT：%s，数据库：%s】不一致",
												datadictionaryTable.getTableName(),
												datadictionaryField.getFieldName(),
												datadictionaryField.getMax_length(),
												databaseField.getMax_length())

								);
							}
						}
						if (datadictionaryField.getDataType() == GOTDataType.Decimal) {
							if (datadictionaryField.getScale() != databaseField.getScale()) {
								monitor.onWorked(datadictionaryTable.getTableId(), datadictionaryTable.getTableName(),
										String.format("【%s】表【%s】字段小数位数【GOT：%s，数据库：%s】不一致",
												datadictionaryTable.getTableName(),
												datadictionaryField.getFieldName(), datadictionaryField.getScale(),
												databaseField.getScale()));
							}
						}
						if (datadictionaryField.getDataType() == GOTDataType.Date ||
							datadictionaryField.getDataType() == GOTDataType.Time ||
							datadictionaryField.getDataType() == GOTDataType.DateTime) {
							if (datadictionaryField.isAllowNull() != databaseField.isAllowNull()) {
								monitor.onWorked(datadictionaryTable.getTableId(), datadictionaryTable.getTableName(),
										String.format("【%s】表【%s】字段NotNull不一致【GOT：%s，数据库：%s】",
												datadictionaryTable.getTableName(),
												datadictionaryField.getFieldName(),
												datadictionaryField.isAllowNull(),
												databaseField.isAllowNull()));
							}
						}
					}
				}
			}
		}

		// Indexes are looked up by their database name through a lookup that takes no case flag,
		// unlike the field lookups above.
		final List<TableIndex> datadictionaryIndexs = datadictionaryTable.getTableIndexs();
		for (final TableIndex datadictionaryIndex : datadictionaryIndexs) {
			final TableIndex databaseIndex = databaseTable.getTableIndexByName(datadictionaryIndex.getDBIndexName());
			if (databaseIndex == null) {
				monitor.onWorked(datadictionaryTable.getTableId(), datadictionaryTable.getTableName(),
						String.format("数据库【%s】表不存在【%s】索引", databaseTable.getTableName(),
								datadictionaryIndex.getIndexName()));
				continue;
			}

			// A uniqueness mismatch does not skip the column check that follows, so one index can
			// produce two messages.
			if (datadictionaryIndex.isUnique() != databaseIndex.isUnique()) {
				monitor.onWorked(datadictionaryTable.getTableId(), datadictionaryTable.getTableName(),
						String.format("【%s】表【%s】索引唯一性不一致【GOT：%s，数据库：%s】",
								datadictionaryTable.getTableName(),
								datadictionaryIndex.getIndexName(), datadictionaryIndex.isUnique(),
									databaseIndex.isUnique()));
			}
			final List<String> datadictionaryIndexFields = datadictionaryIndex.getIndexFields();
			final List<String> databaseIndexFields = databaseIndex.getGOTIndexFields();
			// A different column count is reported once, and the position-by-position check is
			// skipped.
			if (datadictionaryIndexFields.size() != databaseIndexFields.size()) {
				monitor.onWorked(datadictionaryTable.getTableId(), datadictionaryTable.getTableName(),
						String.format("【%s】表【%s】索引的索引列不一致【GOT：%s，数据库：%s】",
								datadictionaryTable.getTableName(),
								datadictionaryIndex.getIndexName(), datadictionaryIndexFields, databaseIndexFields)

				);
				continue;
			}

			// Columns are compared in order, so (A,B) against (B,A) counts as a mismatch. The
			// first differing position reports both full lists and stops the loop, giving at most
			// one column message per index.
			for (int i = 0; i < datadictionaryIndexFields.size(); i++) {
				if ((database.isIdentifierCS() && !datadictionaryIndexFields.get(i).equals(databaseIndexFields.get(i))) ||
					(!database.isIdentifierCS() && !datadictionaryIndexFields.get(i).equalsIgnoreCase(databaseIndexFields.get(i)))
				) {
					monitor.onWorked(datadictionaryTable.getTableId(), datadictionaryTable.getTableName(),
							String.format("【%s】表【%s】索引的索引列不一致【GOT：%s，数据库：%s】",
									datadictionaryTable.getTableName(),
									datadictionaryIndex.getIndexName(),
									datadictionaryIndexFields, databaseIndexFields));
					break;
				}
			}

		}

	}

	/**
	 * Works in the reverse direction and reports database columns and indexes that the dictionary
	 * does not know. Only presence is checked here; types, lengths and uniqueness are left to
	 * doValidateGotTableToDatabase. A table unknown to the dictionary is reported with a null
	 * table id, because there is no dictionary id to attach.
	 */
	private void doValidateDatabaseTableToGot(final Table databaseTable, final Table datadictionaryTable,
			final Database database, final ProgressMonitor monitor) {
		if (datadictionaryTable == null) {
			monitor.onWorked(null, databaseTable.getTableName(),
					String.format("GOT【%s】表不存在", databaseTable.getGOTTableName()));
			return;
		}

		final List<TableField> databaseFields = databaseTable.getTableFields();
		for (final TableField databaseField : databaseFields) {
			// A column whose dictionary-side name matches a field is accepted at once. Only
			// unmatched columns go on to the item-column test below.
			TableField datadictionaryField = datadictionaryTable.getTableFieldByName(
																	databaseField.getGOTFieldName(),
																	database.isIdentifierCS());
			if (datadictionaryField != null) {
				continue;
			}

			// A name without an underscore cannot be an item column, so it is reported
			// immediately.
			if (!databaseField.getFieldName().contains("_")) {
				monitor.onWorked(datadictionaryTable.getTableId(),
									databaseTable.getTableName(),
									String.format("GOT【%s】表不存在【%s】字段", databaseTable.getGOTTableName(),
											databaseField.getFieldName()));
				continue;
			}

			// 字段名可能是维度项列（字段_维度项）
			final int index = databaseField.getFieldName().lastIndexOf("_");
			datadictionaryField = datadictionaryTable.getTableFieldByName(
														databaseField.getGOTFieldName().substring(0, index),
														database.isIdentifierCS());
			if (datadictionaryField == null) {
				monitor.onWorked(datadictionaryTable.getTableId(),
									databaseTable.getTableName(),
									String.format("GOT【%s】表不存在【%s】字段", databaseTable.getGOTTableName(),
											databaseField.getGOTFieldName()));
				continue;
			}

			// The column is accepted only when both the field prefix and the item suffix resolve.
			// A known field with an unknown item is reported under the full column name.
			final ArrayItem datadictionaryArrayItem = datadictionaryField.getArrayItemByName(
																				databaseField.getFieldName().substring(index + 1,databaseField.getGOTFieldName().length()),
																				database.isIdentifierCS());
			if (datadictionaryArrayItem == null) {
				monitor.onWorked(datadictionaryTable.getTableId(),
									databaseTable.getTableName(),
									String.format("GOT【%s】表不存在【%s】字段", databaseTable.getGOTTableName(),
											databaseField.getFieldName()));
			}
		}

		// Indexes are matched by their dictionary-side name. Only missing ones are reported;
		// uniqueness and columns are not compared in this direction.
		final List<TableIndex> databaseIndexs = databaseTable.getTableIndexs();
		for (final TableIndex databaseIndex : databaseIndexs) {
			final TableIndex datadictionaryIndex = datadictionaryTable.getTableIndexByName(databaseIndex.getGOTIndexName());
			if (datadictionaryIndex == null) {
				monitor.onWorked(datadictionaryTable.getTableId(), databaseTable.getTableName(),
						String.format("got【%s】表不存在【%s】索引", databaseTable.getGOTTableName(),
								databaseIndex.getIndexName()));
				continue;
			}
		}
	}

	/**
	 * Alters one live table in place so it matches a dictionary table. It opens no transaction and
	 * catches nothing, so exceptions such as the overflow ERPException go straight to the caller.
	 * Steps run in this order: case-only table rename, columns for each field and item, index
	 * rebuilds, drops of indexes the dictionary lacks, and drops of columns the dictionary lacks.
	 * The databaseTable snapshot is read once, before any change, and is not re-read, so every
	 * later step compares against the original layout.
	 */
	@Override
	public void syncDatabaseTable(final Table gotTable, final Database database) {
		// A null table is a no-op, not an error.
		if (gotTable == null) {
			return;
		}

		// A missing table is created from the full definition, and none of the column or index
		// steps run.
		if (!database.exitTable(gotTable.getDBTableName())) {
			database.createTable(gotTable);
			return;
		}

		final Table databaseTable = database.readerTable(gotTable.getDBTableName());

		// 检查表重命名（只差大小写，且数据库区分大小写时）
		if (database.isIdentifierCS() && !gotTable.getGOTTableName().equals(databaseTable.getGOTTableName())) {
			// Runs only when the names differ in letter case alone. The rename goes through a
			// temporary name made of the current name plus System.currentTimeMillis(), so two
			// renames are issued: old name to temporary, then temporary to the dictionary name.
			if (gotTable.getGOTTableName().equalsIgnoreCase(databaseTable.getGOTTableName())) {
				final String tempName = databaseTable.getDBTableName() + System.currentTimeMillis();
				database.renameTable(databaseTable.getDBTableName(), tempName);
				database.renameTable(tempName, gotTable.getDBTableName());
			}
		}
		for (final TableField gotField : gotTable.getTableFields()) {
			if (gotField.getDataType() == GOTDataType.Component) {
				final List<ArrayItem> gotArrayItems = gotField.getArrayItems();
				for (final ArrayItem gotArrayItem : gotArrayItems) {
					// For an existing item column, only max length is compared, and any difference
					// calls changeColumn. The snapshot lookup relies on exitColumn and the
					// snapshot agreeing that the column exists.
					if (database.exitColumn(gotArrayItem)) { // 存在
						final TableField databaseFieldItem = databaseTable.getTableFieldByName(
								String.format("%s_%s", gotArrayItem.getTableField().getDBFieldName(),
										gotArrayItem.getItemName()), database.isIdentifierCS());

						if (gotArrayItem.getMax_length() != databaseFieldItem.getMax_length()) {
							database.changeColumn(gotArrayItem);
						}
						continue;
					}
					// 创建
					final ArrayItem firstArrayItem = gotField.getFirstArrayItem(gotArrayItem);
					if (firstArrayItem != null) {
						if (database.exitColumn(firstArrayItem)) {
							database.createColumn(gotArrayItem, firstArrayItem);
						} else {
							database.createColumn(gotArrayItem, ((ArrayItem) null));
						}

					} else {
						final TableField firstTableField = gotTable.getFirstTableField(gotField);
						if (firstTableField != null && database.exitColumn(firstTableField)) {
							database.createColumn(gotArrayItem, firstTableField);
						} else {
							database.createColumn(gotArrayItem, firstTableField);
						}
					}
				}
			} else {
				// 存在
				if (database.exitColumn(gotField)) {

					// The exact-name lookup uses the overload without a case flag. If it misses, a
					// case-insensitive scan of the snapshot fields finds the column, which covers
					// names that differ only in letter case.
					TableField databaseField = databaseTable.getTableFieldByName(gotField.getDBFieldName());
					if (databaseField == null) {
						for (final TableField tableField : databaseTable.getTableFields()) {
							if (gotField.getGOTFieldName()
								.equalsIgnoreCase(tableField.getGOTFieldName())) {
								databaseField = tableField;
								break;
							}
						}
					}
					// A type change is applied by dropping the column and creating it again with
					// no anchor, so the stored values in that column are gone. The checks that
					// follow still compare against the old snapshot field.
					if (gotField.getDataType() != databaseField.getDataType()) {
						database.dropColumn(gotTable.getDBTableName(), databaseField.getDBFieldName());
						database.createColumn(gotField, null);
					}
					// Triggers are a changed String length, a changed Decimal scale, or, where the
					// database keeps letter case, a name that differs only in letter case.
					if ((gotField.getDataType() == GOTDataType.String && gotField.getMax_length() !=
							databaseField.getMax_length())
						|| (gotField.getDataType() == GOTDataType.Decimal && gotField.getScale() != databaseField.getScale())
							|| database.isIdentifierCS() && !gotField.getGOTFieldName().equals(databaseField.getGOTFieldName()) &&
								gotField.getGOTFieldName().equalsIgnoreCase(databaseField.getGOTFieldName())) {

						// The stored data is checked before changing. For a dictionary length of
						// 20 and a longest stored value of 25, an ERPException is thrown and this
						// field is left unchanged. The same check runs when the trigger is only a
						// case-only rename.
						if (gotField.getDataType() == GOTDataType.String) {
							if (database.maximumLength(databaseTable.getDBTableName(),
									gotField.getDBFieldName()) > gotField.getMax_length()) {
								throw new ERPException(
										String.format(
												"表【%s】字段【%s】数据库数据长度大于%s导致数据溢出，无法同步",
												gotTable.getTableName(),
												gotField.getGOTFieldName(),
												gotField.getMax_length()));
							}

						} else if (gotField.getDataType() == GOTDataType.Decimal) {
							if (database.maximumScale(databaseTable.getDBTableName(),
									gotField.getDBFieldName()) > gotField.getScale()) {
								throw new ERPException(
										String.format(
												"表【%s】字段【%s】数据库数据精度长度大于%s导致数据溢出，无法同步",
												gotTable.getTableName(),
												gotField.getGOTFieldName(),
												gotField.getScale()));
							}
						}
						// changeColumn applies the whole dictionary definition, so length, scale
						// and name case are handled in one call.
						database.changeColumn(gotField);
					} else if (gotField.getDataType() == GOTDataType.Date ||
								gotField.getDataType() == GOTDataType.Time ||
								gotField.getDataType() == GOTDataType.DateTime
							) {
						// 调整非空属性
						if (gotField.isAllowNull() != databaseField.isAllowNull()) {
							// Date, Time and DateTime columns get this nullability-only adjustment
							// when none of the triggers above fired.
							database.changeColumn(gotField);
						}
					}
				} else { // 创建
					// A missing column is created with the field from getFirstTableField as its
					// anchor, which is null when that method finds none.
					final TableField firstTableField = gotTable.getFirstTableField(gotField);
					if (firstTableField != null && database.exitColumn(firstTableField)) {
						database.createColumn(gotField, firstTableField);
					} else {
						database.createColumn(gotField, firstTableField);
					}
				}
			}
		}
		// 检查索引
		final List<TableIndex> gotIndexs = gotTable.getTableIndexs();
		// Runs after every column step, so the indexes created here can refer to columns that were
		// just added or resized.
		for (final TableIndex gotIndex : gotIndexs) {
			// An existing index is rebuilt by drop and create when its uniqueness, column count,
			// or any column at the same position differs. Case sensitivity follows
			// database.isIdentifierCS().
			if (database.exitIndex(gotIndex)) {
				// exitIndex can find the index in the database even when the snapshot does not
				// list it under this database name. That case takes the drop-by-name branch below.
				final TableIndex databaseIndex = databaseTable.getTableIndexByName(gotIndex.getDBIndexName());
				if (databaseIndex != null) {
					if (gotIndex.isUnique() != databaseIndex.isUnique() ||
							gotIndex.getIndexFields().size() != databaseIndex.getIndexFields().size()) {
						database.dropIndex(databaseIndex);
						database.createIndex(gotIndex);
						continue;
					}
					final List<String> gotIndexFields = gotIndex.getIndexFields();
					for (int i = 0; i < gotIndexFields.size(); i++) {
						final String databaseIndexField = databaseIndex.getIndexFields().get(i);
						if (database.isIdentifierCS() ? !gotIndexFields.get(i).equals(databaseIndexField)
								: !gotIndexFields.get(i).equalsIgnoreCase(databaseIndexField)) {
							database.dropIndex(databaseIndex);
							database.createIndex(gotIndex);
							break;
						}
					}
				} else {
					// The index exists but the snapshot lookup missed it, so it is dropped by
					// table and index name and rebuilt from the dictionary.
					database.dropIndex(databaseTable.getDBTableName(), gotIndex.getDBIndexName());
					database.createIndex(gotIndex);
				}
			} else {
				database.createIndex(gotIndex);
			}
		}

		// Any snapshot index whose logical name is not in the dictionary is dropped. The lookup
		// takes no case flag. Indexes rebuilt above are defined in the dictionary, so they stay.
		final List<TableIndex> tableIndexs = databaseTable.getTableIndexs();
		for (final TableIndex tableIndex : tableIndexs) {
			if (gotTable.getTableIndexByName(tableIndex.getIndexName()) == null) {
				database.dropIndex(tableIndex);
			}
		}

		// 删除GOT中不存在的数据库字段
		final List<TableField> tableFields = databaseTable.getTableFields();
		// A column kept by name is left alone. An unmatched column survives only if it is the
		// column of a Component item, which is tested below.
		for (final TableField tableField : tableFields) {
			final TableField gotField = gotTable.getTableFieldByName(tableField.getGOTFieldName(), database.isIdentifierCS());
			if (gotField == null) {
				// 排除数据库字段为维度项情况
				if (tableField.getGOTFieldName().contains("_")) {
					boolean exit = false;
					int index = -1;
					// The column's dictionary name is split ("geo_map$Ends_Left" gives
					// "geo.map.Ends_Left"). Field names can themselves contain underscores, so
					// every underscore is tried as the split point. For "A_B_C" the prefixes "A"
					// and then "A_B" are tested.
					// The column is kept if any component field with that prefix has an item
					// giving exactly this name.
					while ((index = tableField.getGOTFieldName().indexOf("_", index + 1)) != -1) {
						String prefix = tableField.getGOTFieldName().substring(0, index);
						TableField field = gotTable.getTableFieldByName(prefix, database.isIdentifierCS());
						if (field !=null && field.getDataType() == GOTDataType.Component) {
							final List<ArrayItem> arrayItems = field.getArrayItems();
							for (final ArrayItem arrayItem : arrayItems) {
								final String itemColumn = String.format("%s_%s", field.getFieldName(), arrayItem.getItemName());
								if (database.isIdentifierCS() ? itemColumn.equals(tableField.getGOTFieldName())
										: itemColumn.equalsIgnoreCase(tableField.getGOTFieldName())) {
									exit = true;
									break;
								}
							}
						}
					}
					// A column claimed by no component item is dropped together with its data.
					if (!exit) {
						database.dropColumn(tableField);
					}
				} else {
					database.dropColumn(tableField);
				}
			}
		}
	}

	/**
	 * Predicts whether moving from the source dictionary to the target would fail on data already
	 * stored. It queries the live table that the source describes. Tables, fields, items and
	 * indexes are paired by id, so renames do not break the pairing. It reports narrowed String
	 * lengths and Decimal scales that stored data exceeds, indexes that become or are added as
	 * unique while the data has duplicates, and, on MySQL, indexes with more than 16 columns or
	 * more than 3072 key bytes.
	 */
	@Override
	public void validateDatabaseData(final Datadictionary sourceDatadictionary, final Datadictionary targetDatadictionary,
			final Database database, final ProgressMonitor monitor) {
		log.info("开始校验数据兼容性");
		final long startTimeMillis = System.currentTimeMillis();
		try {
			monitor.onStart();
			long startReaderTimeMillis = System.currentTimeMillis();
			// The two dictionaries are read one after the other, and each read is timed for the
			// debug log.
			final Collection<Table> sourceTables = sourceDatadictionary.readerTables();
			log.debug(String.format("reader source datadictionary finished %s ms", System.currentTimeMillis() - startReaderTimeMillis));
			startReaderTimeMillis = System.currentTimeMillis();
			final Collection<Table> targetTables = targetDatadictionary.readerTables();
			log.debug(String.format("reader target datadictionary finished %s ms", System.currentTimeMillis() - startReaderTimeMillis));
			for (final Table sourceTable : sourceTables) {
				log.debug("validateDatabaseData " + sourceTable.getTableName());
				Table targetTable = null;
				for (final Table table : targetTables) {
					// Tables are paired by id. A source table with no target is skipped, because a
					// dropped table has no data to check.
					if (sourceTable.getTableId().equals(table.getTableId())) {
						targetTable = table;
						break;
					}
				}
				if (targetTable == null) {
					continue;
				}

				final List<TableField> sourceFields = sourceTable.getTableFields();
				for (final TableField sourceField : sourceFields) {
					final TableField targetField = targetTable.getTableFieldById(sourceField.getFieldId());
					if (targetField == null) {
						continue;
					}

					if (sourceField.getDataType() == GOTDataType.String) {
						// Only a narrowing is checked, and it is reported only when stored data is
						// longer than the target allows. For 50 to 30, a longest value of 28
						// passes and one of 35 is reported.
						if (sourceField.getMax_length() > targetField.getMax_length()) {
							final int maximumLength = database.maximumLength(
									sourceTable.getDBTableName(), sourceField.getDBFieldName());

							if (maximumLength > targetField.getMax_length()) {
								monitor.onWorked(sourceTable.getTableId(), sourceTable.getTableName(), String.format(
										"【%s】表【%s】字段长度改小【%s-->%s】，存在数据溢出",
										sourceTable.getTableName(), sourceField.getFieldName(),
										sourceField.getMax_length(), targetField.getMax_length()));
							}
						}
					} else if (sourceField.getDataType() == GOTDataType.Decimal) {
						// Scale is handled the same way. For 4 to 2, data with at most 2 decimals
						// passes; data with 3 is reported, and the message includes that maximum.
						if (sourceField.getScale() > targetField.getScale()) {
							final int maximumScale = database.maximumScale(
									sourceTable.getDBTableName(), sourceField.getDBFieldName());
							if (maximumScale > targetField.getScale()) {
								monitor.onWorked(sourceTable.getTableId(), sourceTable.getTableName(),
										String.format("【%s】表【%s】字段小数位数改小【%s-->%s】，目前数据最大精度为%s, 存在数据溢出",
												sourceTable.getTableName(), sourceField.getFieldName(),
												sourceField.getScale(), targetField.getScale(), maximumScale));
							}
						}
					} else if (sourceField.getDataType() == GOTDataType.Component) {
						// Item columns are checked for length only. Any item whose type is not
						// String throws a RuntimeException, which ends the validation of every
						// remaining table.
						final List<ArrayItem> sourceArrayItems = sourceField.getArrayItems();
						for (final ArrayItem sourceArrayItem : sourceArrayItems) {
							final ArrayItem targetArrayItem = targetField.getArrayItemById(sourceArrayItem.getItemId());
							if (targetArrayItem == null) {
								continue;
							}
							if (sourceArrayItem.getDataType() == GOTDataType.String) {
								if (sourceArrayItem.getMax_length() > targetArrayItem.getMax_length()) {
									// The item column name is built from the field's database name.
									final int maximumLength = database.maximumLength(
											sourceTable.getDBTableName(),
											sourceField.getDBFieldName() + "_" + sourceArrayItem.getItemName());
									if (maximumLength > targetArrayItem.getMax_length()) {
										monitor.onWorked(sourceTable.getTableId(), sourceTable.getTableName(),
												String.format("【%s】表【%s.%s】字段长度改小【%s-->%s】，存在数据溢出",
														sourceTable.getTableName(), sourceField.getFieldName(),
														sourceArrayItem.getItemName(), sourceArrayItem.getMax_length(),
														targetArrayItem.getMax_length()));
									}
								}
							} else {
								throw new RuntimeException(String.format("暂不支持的维度项数据类型【%s %s %s %s】",
														sourceTable.getTableName(), sourceField.getFieldName(),
														sourceArrayItem.getItemName(), sourceArrayItem.getDataType()));
							}
						}
					} else if (sourceField.getDataType() == GOTDataType.Date ||
							   sourceField.getDataType() == GOTDataType.Time ||
							   sourceField.getDataType() == GOTDataType.DateTime) {
						if (sourceField.isAllowNull() && !targetField.isAllowNull()) {
							final int count = database.queryColumnDataNullCount(sourceTable.getDBTableName(), sourceField.getDBFieldName());
							if (count > 0) {
								continue;
							}
						}
					}
				}
				final List<TableField> targetTableFields = targetTable.getTableFields();
				for (final TableField targetTableField : targetTableFields) {
					final TableField sourceTableField = sourceTable.getTableFieldById(targetTableField.getFieldId());
					if (sourceTableField == null) {
						if (targetTableField.getDataType() == GOTDataType.Date ||
							targetTableField.getDataType() == GOTDataType.Time ||
							targetTableField.getDataType() == GOTDataType.DateTime) {
							if (!targetTableField.isAllowNull()) {
								final int count = database.getRowCount(sourceTable.getDBTableName());
								if (count > 0) {
									continue;
								}
							}
						}
					}
				}

				// Source and target indexes are paired by id. An index removed in the target needs
				// no data check.
				final List<TableIndex> sourceIndexs = sourceTable.getTableIndexs();
				for (final TableIndex sourceIndex : sourceIndexs) {
					final TableIndex targetIndex = targetTable.getTableIndexById(sourceIndex.getIndexId());
					if (targetIndex == null) {
						continue;
					}
					// An index that becomes unique is checked against current data using the
					// source database column names. If any column is new in the target, the data
					// cannot be tested, and nothing is reported.
					if (!sourceIndex.isUnique() && targetIndex.isUnique()) {
						final List<String> list = new ArrayList<String>();
						boolean containsNewField = false;
						for (final String indexColumn : targetIndex.getIndexFields()) {
							// getArrayItem returns the item name when an index column refers to an
							// item. The field name is what comes before the item name and its
							// underscore: ADDR_CITY with item CITY gives 9 - 4 - 1 = 4 characters,
							// ADDR.
							if (targetIndex.getArrayItem(indexColumn) != null) {
								final String arrayItemName = targetIndex.getArrayItem(indexColumn);
								final String fieldName = indexColumn.substring(0, indexColumn.length()
										- arrayItemName.length() - 1);
								// Names in the target index are resolved to target fields, then
								// mapped by id to source fields. The column added is the source
								// database name, which is what the live table holds now.
								final ArrayItem targetArrayItem = targetTable.getTableFieldByName(fieldName).getArrayItemByName(arrayItemName);
								final TableField sourceIndexField = sourceTable.getTableFieldById(targetArrayItem.getTableField().getFieldId());
								if (sourceIndexField != null) {
									final ArrayItem sourceArrayItem = sourceIndexField.getArrayItemById(targetArrayItem.getItemId());
									if (sourceArrayItem != null) {
										// The check reads the source table, so columns are added
										// under their source database names.
										list.add(sourceIndexField.getDBFieldName() + "_" + sourceArrayItem.getItemName());
									} else {
										containsNewField = true;
									}
								} else {
									containsNewField = true;
								}
							} else {
								final TableField targetIndexField = targetTable.getTableFieldByName(indexColumn);
								final TableField sourceIndexField = sourceTable.getTableFieldById(targetIndexField.getFieldId());
								if (sourceIndexField != null) {
									list.add(sourceIndexField.getDBFieldName());
								} else {
									containsNewField = true;
								}
							}

						}
						// isUniqueColumn is called even when containsNewField is set. In that case
						// its result is ignored, because new columns have no data to test.
						final boolean uniqueColumn = database.isUniqueColumn(sourceTable.getDBTableName(), list.toArray(new String[list.size()]));
						if (!uniqueColumn && !containsNewField) {
							monitor.onWorked(sourceTable.getTableId(), sourceTable.getTableName(),
									String.format("【%s】表【%s】索引修改为唯一索引，数据不满足唯一性",
											sourceTable.getTableName(), sourceIndex.getIndexName()));
						}
					} else if (sourceIndex.isUnique() && targetIndex.isUnique()) {
						// When both indexes are unique, the data is rechecked only if the columns
						// change. Each target column is mapped by id to a source field, and that
						// field must appear in the source index under its source name. Only
						// membership is compared here, not position.
						boolean indexColumnChange = false;
						if (sourceIndex.getIndexFields().size() == targetIndex.getIndexFields().size()) {
							for (final String indexColumn : targetIndex.getIndexFields()) {
								if (targetIndex.getArrayItem(indexColumn) != null) { // 处理维度项
									final String arrayItemName = targetIndex.getArrayItem(indexColumn);
									final String fieldName = indexColumn.substring(0, indexColumn.length()
																	- arrayItemName.length() - 1);
									final ArrayItem targetArrayItem = targetTable.getTableFieldByName(fieldName).getArrayItemByName(arrayItemName);
									final TableField sourceIndexField = sourceTable.getTableFieldById(targetArrayItem.getTableField().getFieldId());
									if (sourceIndexField != null) {
										final ArrayItem sourceArrayItem = sourceIndexField.getArrayItemById(targetArrayItem.getItemId());
										if (sourceArrayItem != null) {
											if (!sourceIndex.getIndexFields().contains(String.format("%s_%s", sourceIndexField.getFieldName(),
																																sourceArrayItem.getItemName()))) {
												indexColumnChange = true;
											}
										} else { // 维度项删除了
											indexColumnChange = true;
										}
									} else {// 维度项所属字段被删除了
										indexColumnChange = true;
									}
								} else {
									// A plain index column that names no target field is a
									// dictionary error and aborts the validation.
									final TableField targetIndexField = targetTable.getTableFieldByName(indexColumn);
									if (targetIndexField == null) {
										throw new RuntimeException(String.format("【%s】表【%s %s】索引列关联的字段不存在",
																					targetTable.getTableName(),
																					targetIndex.getIndexName(),
																					indexColumn));
									}
									final TableField sourceIndexField = sourceTable.getTableFieldById(targetIndexField.getFieldId());
									if (sourceIndexField != null) {
										if (!sourceIndex.getIndexFields().contains(sourceIndexField.getFieldName())) {
											indexColumnChange = true;
										}
									} else {// 字段被删除了
										indexColumnChange = true;
									}
								}
							}
						} else {
							indexColumnChange = true;
						}
						// This second pass repeats the mapping above to build the column list in
						// source database names for the data query. It also marks columns that
						// cannot be tested because they do not exist yet.
						if (indexColumnChange) {
							boolean containsNewField = false;
							final List<String> list = new ArrayList<String>();
							for (final String indexColumn : targetIndex.getIndexFields()) {
								if (targetIndex.getArrayItem(indexColumn) != null) { // 处理维度项
									final String arrayItemName = targetIndex.getArrayItem(indexColumn);
									final String fieldName = indexColumn.substring(0, indexColumn.length()
																	- arrayItemName.length() - 1);
									final ArrayItem targetArrayItem = targetTable.getTableFieldByName(fieldName).getArrayItemByName(arrayItemName);
									final TableField sourceIndexField = sourceTable.getTableFieldById(targetArrayItem.getTableField().getFieldId());
									if (sourceIndexField != null) {
										final ArrayItem sourceArrayItem = sourceIndexField.getArrayItemById(targetArrayItem.getItemId());
										if (sourceArrayItem != null) {
											if (!sourceIndex.getIndexFields().contains(String.format("%s_%s", sourceIndexField.getFieldName(),
																																sourceArrayItem.getItemName()))) {
												indexColumnChange = true;
											}
											list.add(sourceIndexField.getDBFieldName() + "_" + sourceArrayItem.getItemName());
										} else { // 维度项删除了
											indexColumnChange = true;
											containsNewField = true;
										}
									} else {// 维度项所属字段被删除了
										indexColumnChange = true;
										containsNewField = true;
									}
								} else {
									final TableField targetIndexField = targetTable.getTableFieldByName(indexColumn);
									if (targetIndexField == null) {
										throw new RuntimeException(String.format("【%s】表【%s %s】索引列关联的字段不存在",
																				targetTable.getTableName(),
																				targetIndex.getIndexName(),
																				indexColumn));
									}
									final TableField sourceIndexField = sourceTable.getTableFieldById(targetIndexField.getFieldId());
									if (sourceIndexField != null) {
										list.add(sourceIndexField.getDBFieldName());
									} else {// 字段被删除了
										indexColumnChange = true;
										containsNewField = true;
									}
								}
							}

							boolean uniqueColumn = false;
							// With no testable columns, uniqueness holds only if the table has at
							// most one row: 0 or 1 rows pass, and 2 rows fail.
							if(list.isEmpty()) {
								final int rowCount = database.getRowCount(sourceTable.getDBTableName());
								uniqueColumn = rowCount <=1;
							} else {
								uniqueColumn = database.isUniqueColumn(
										sourceTable.getDBTableName(), list.toArray(new String[list.size()]));
							}

							if (!uniqueColumn && !containsNewField) {
								monitor.onWorked(sourceTable.getTableId(), sourceTable.getTableName(),
										String.format("【%s】表新增【%s】唯一索引，数据不满足唯一性",
												sourceTable.getTableName(),
												targetIndex.getIndexName()));
							}
						}
					}
				}

				// Target unique indexes with no source counterpart are new, and they get the same
				// duplicate check against the source table's data.
				final int size = targetTable.getTableIndexs().size();
				for (int j = 0; j < size; j++) {
					final TableIndex targetIndex = targetTable.getTableIndexs().get(j);
					if (sourceTable.getTableIndexById(targetIndex.getIndexId()) == null
						&& targetIndex.isUnique()) {
						boolean containsNewField = false;
						final List<String> list = new ArrayList<String>();
						for (final String indexColumn : targetIndex.getIndexFields()) {
							if (targetIndex.getArrayItem(indexColumn) != null) {
								final String arrayItemName = targetIndex.getArrayItem(indexColumn);
								final String fieldName = indexColumn.substring(0,
										indexColumn.length() - arrayItemName.length() - 1);
								final ArrayItem targetArrayItem = targetTable.getTableFieldByName(fieldName).getArrayItemByName(arrayItemName);
								final TableField sourceIndexField = sourceTable.getTableFieldById(targetArrayItem.getTableField().getFieldId());
								if (sourceIndexField != null) {
									final ArrayItem sourceArrayItem = sourceIndexField.getArrayItemById(targetArrayItem.getItemId());
									if (sourceArrayItem != null) {
										list.add(sourceIndexField.getDBFieldName() + "_" + sourceArrayItem.getItemName());
									} else {
										containsNewField = true;
									}
								} else {
									containsNewField = true;
								}
							} else {
								final TableField targetIndexField = targetTable.getTableFieldByName(indexColumn);
								final TableField sourceIndexField = sourceTable.getTableFieldById(targetIndexField.getFieldId());
								if (sourceIndexField != null) {
									list.add(sourceIndexField.getDBFieldName());
								} else {
									containsNewField = true;
								}
							}
						}
						final boolean uniqueColumn = database.isUniqueColumn(sourceTable.getDBTableName(),
																				list.toArray(new String[list.size()]));
						if (!uniqueColumn && !containsNewField) {
							monitor.onWorked(sourceTable.getTableId(), sourceTable.getTableName(),
									String.format("【%s】表新增【%s】唯一索引，数据不满足唯一性",
											sourceTable.getTableName(),
											targetIndex.getIndexName()));
						}
					}
				}

				// The MySQL limits are estimated from the target definition alone, for every
				// target index, whether it is new or not.
				if (database.getDatabaseType() == DatabaseType.MySQL) {
					final List<TableIndex> targetIndexs = targetTable.getTableIndexs();
					for (final TableIndex targetIndex : targetIndexs) {
						final List<String> indexFields = targetIndex.getIndexFields();
						// More than 16 columns is reported; exactly 16 passes.
						if (indexFields.size() > 16) {
							monitor.onWorked(sourceTable.getTableId(), sourceTable.getTableName(), String
									.format("【%s】表【%s】索引列数量超过MySQL最大限制16列，无法新增或调整。",
											sourceTable.getTableName(),
											targetIndex.getIndexName()));
						}

						// Estimates the key size in bytes. A String counts its length × 4 (four
						// bytes per character); Long counts 8, Decimal 16, Date and Time 3,
						// DateTime 4, Boolean 1 and Enum 4; other types add nothing. For example,
						// String(200) plus Long gives 808.
						int columnLength = 0;
						for (final String indexColumn : indexFields) {
							if (targetIndex.getArrayItem(indexColumn) == null) {
								final TableField tableField = targetTable.getTableFieldByName(indexColumn);
								final GOTDataType dataType = tableField.getDataType();
								if (dataType == GOTDataType.String) {
									columnLength += tableField.getMax_length() * 4;
								} else if (dataType == GOTDataType.Long) {
									columnLength += 8;
								} else if (dataType == GOTDataType.Decimal) {
									columnLength += 16;
								} else if (dataType == GOTDataType.Date) {
									columnLength += 3;
								} else if (dataType == GOTDataType.Time) {
									columnLength += 3;
								} else if (dataType == GOTDataType.DateTime) {
									columnLength += 4;
								} else if (dataType == GOTDataType.Boolean) {
									columnLength += 1;
								} else if (dataType == GOTDataType.Enum) {
									columnLength += 4;
								}
							} else {
								// An item column adds its item length × 4. The owning field is
								// found by splitting the column name at its last underscore.
								final String arrayItem = targetIndex.getArrayItem(indexColumn);
								final TableField tableField =
										targetTable.getTableFieldByName(indexColumn.substring(0,indexColumn.lastIndexOf("_")));
								columnLength += tableField.getArrayItemByName(arrayItem).getMax_length() * 4;
							}
						}
						// A key of exactly 3072 bytes is accepted; only a longer one is reported.
						if (columnLength > 3072) {
							monitor.onWorked(sourceTable.getTableId(), sourceTable.getTableName(),
									String.format("【%s】表【%s】索引列字段长度超过MySQL最大限制3072字节，无法新增或调整。",
											sourceTable.getTableName(),
											targetIndex.getIndexName()));
						}
					}
				}
			}
		} catch (Throwable e) {
			// Catches Throwable rather than Exception, so Errors are also passed to the monitor
			// instead of escaping.
			monitor.onException(e);
		} finally {
			monitor.onComplete();
		}
		log.debug(String.format("数据兼容性校验完成，耗时：%s ms", System.currentTimeMillis() - startTimeMillis));
	}

	/**
	 * Reports every structural difference between two dictionaries without touching any database.
	 * The source-side pass reports deleted, renamed and changed tables, fields, items and indexes;
	 * the target-side pass reports additions. Pairing is by id throughout. Enum fields are
	 * compared through the dictionaries' XML, which reports removed enum items and changed item
	 * values.
	 */
	@Override
	public void compareGotDatabase(final Datadictionary sourceDatadictionary,
		final Datadictionary targetDatadictionary,
		final ProgressMonitor monitor) {
		log.info("开始数据结构比较...");
		final long startTimeMillis = System.currentTimeMillis();
		try {
			monitor.onStart();
			long startReaderTime = System.currentTimeMillis();
			final Collection<Table> sourceTables = sourceDatadictionary.readerTables();
			log.info(String.format("reader source datadictionary finished %s ms", System.currentTimeMillis() - startReaderTime));
			startReaderTime = System.currentTimeMillis();
			final Collection<Table> targetTables = targetDatadictionary.readerTables();
			log.info(String.format("reader target datadictionary finished %s ms", System.currentTimeMillis() - startReaderTime));

			for (final Table sourceTable : sourceTables) {
				log.trace("compare table：" + sourceTable.getTableName());
				// Pairs by table id with a linear scan of the target list.
				final Table targetTable = searchTableForId(sourceTable.getTableId(), targetTables);

				if (targetTable == null) {
					monitor.onWorked(sourceTable.getTableId(), sourceTable.getTableName(),
							String.format("删除【%s】表", sourceTable.getTableName()));
					continue;
				}
				// The name comparison is case-sensitive, so a change in letter case alone is
				// reported as a rename.
				if (!sourceTable.getTableName().equals(targetTable.getTableName())) {
					monitor.onWorked(sourceTable.getTableId(), sourceTable.getTableName(),
							String.format("【%s】表重命名为【%s】", sourceTable.getTableName(), targetTable.getTableName()));
				}
				final List<TableField> sourceFields = sourceTable.getTableFields();
				for (final TableField sourceField : sourceFields) {
					final TableField targetField = targetTable.getTableFieldById(sourceField.getFieldId());
					if (targetField == null) {
						monitor.onWorked(sourceTable.getTableId(), sourceTable.getTableName(),
								String.format("【%s】表【%s】字段删除", sourceTable.getTableName(),
										sourceField.getFieldName()));
					} else {

						if (!sourceField.getFieldName().equals(targetField.getFieldName())) {
							monitor.onWorked(sourceTable.getTableId(), sourceTable.getTableName(),
									String.format("【%s】表【%s】字段重命名【%s-->%s】",
											sourceTable.getTableName(), sourceField.getFieldName(),
											sourceField.getFieldName(), targetField.getFieldName()));
						}

						// A type change is reported on its own. Length, scale, items, enum values
						// and nullability are compared only when the types agree.
						if (sourceField.getDataType() != targetField.getDataType()) {
							monitor.onWorked(sourceTable.getTableId(), sourceTable.getTableName(),
									String.format("【%s】表【%s】字段数据类型改变【%s-->%s】",
											sourceTable.getTableName(),
											sourceField.getFieldName(),
											sourceField.getDataType(),
											targetField.getDataType())
						);
						} else {
							if (sourceField.getDataType() == GOTDataType.String) {
								if (sourceField.getMax_length() != targetField.getMax_length()) {
									monitor.onWorked(sourceTable.getTableId(), sourceTable.getTableName(),
											String.format("【%s】表【%s】字段长度改变【%s-->%s】",
													sourceTable.getTableName(), sourceField.getFieldName(),
													sourceField.getMax_length(), targetField.getMax_length()));
								}
							} else if (sourceField.getDataType() == GOTDataType.Decimal) {
								if (sourceField.getScale() != targetField.getScale()) {
									monitor.onWorked(sourceTable.getTableId(), sourceTable.getTableName(),
											String.format("【%s】表【%s】字段小数位数改变【%s-->%s】",
													sourceTable.getTableName(), sourceField.getFieldName(),
													sourceField.getScale(), targetField.getScale()));
								}
							} else if (sourceField.getDataType() == GOTDataType.Component) {
								final List<ArrayItem> sourceArrayItems = sourceField.getArrayItems();
								for (final ArrayItem sourceArrayItem : sourceArrayItems) {
									// Items are paired by id, so a renamed item is reported as a
									// rename, not as a delete plus an add.
									final ArrayItem targetArrayItem = targetField.getArrayItemById(sourceArrayItem.getItemId());
									if (targetArrayItem == null) {
										monitor.onWorked(sourceTable.getTableId(), sourceTable.getTableName(),
												String.format("【%s】表【%s_%s】字段删除", sourceTable.getTableName(), sourceField.getFieldName(), sourceArrayItem.getItemName()));
										continue;
									}
									if (!sourceArrayItem.getItemName().equals(targetArrayItem.getItemName())) {
										monitor.onWorked(sourceTable.getTableId(), sourceTable.getTableName(),
												String.format("【%s】表【%s】维度字段重命名【%s-->%s】",
												sourceTable.getTableName(), sourceField.getFieldName(),
												sourceArrayItem
														.getItemName(),
												targetArrayItem
														.getItemName()));
									}

									if (sourceArrayItem.getDataType() != targetArrayItem.getDataType()) {
										monitor.onWorked(sourceTable.getTableId(), sourceTable.getTableName(),
												String.format("【%s】表【%s_%s】字段数据类型改变【%s-->%s】",
														sourceTable.getTableName(), sourceField.getFieldName(),
														sourceArrayItem.getItemName(), sourceArrayItem.getDataType(), targetArrayItem.getDataType()));
										// After a type change, the length check for that item is
										// skipped.
										continue;
									}

									if (sourceArrayItem.getDataType() == GOTDataType.String) {
										if (sourceArrayItem.getMax_length() != targetArrayItem.getMax_length()) {
											monitor.onWorked(sourceTable.getTableId(), sourceTable.getTableName(), String.format(
													"【%s】表【%s_%s】字段长度改变【%s-->%s】",
													sourceTable.getTableName(), sourceField.getFieldName(),
													sourceArrayItem.getItemName(),
													sourceArrayItem.getMax_length(),
													targetArrayItem.getMax_length()));
										}
									} else {
										// Any item whose type is not String aborts the whole
										// comparison, not just this field.
										throw new RuntimeException(String
												.format("维度项暂不支持的数据类型【%s %s_%s %s】",
														sourceTable.getTableName(),
														sourceField.getFieldName(),
														sourceArrayItem.getItemName(),
														sourceArrayItem
																.getDataType()));
									}
								}
							} else if (sourceField.getDataType() == GOTDataType.Enum) {
								// Enum details are not held in the Table model, so the raw XML
								// table elements are fetched by table name. A missing element is
								// treated as a hard error.
								final Element sourceTableElement = sourceDatadictionary.getTableElement(sourceTable.getTableName());
								if (sourceTableElement == null) {
									throw new ERPException(String.format("源数据字典不存在%s表", sourceTable.getTableName()));
								}
								final Element targetTableElement = targetDatadictionary.getTableElement(targetTable.getTableName());
								if (targetTableElement == null) {
									throw new ERPException(String.format("目标数据字典不存在%s表", targetTable.getTableName()));
								}

								// The field id pairs the elements, so one XPath selects the same
								// field in both documents.
								final String xpath = String.format("./TableFields/TableField[@id='%s']",sourceField.getFieldId());
								final Element sourceFieldElement = (Element)sourceTableElement.selectSingleNode(xpath);
								final Element targetFieldElement = (Element)targetTableElement.selectSingleNode(xpath);

								final String sourceEnumId = GOTPropertyUtils.getPropertyAttributeValue(sourceFieldElement, "Extends", "refentityid");
								final String targetEnumId = GOTPropertyUtils.getPropertyAttributeValue(targetFieldElement, "Extends", "refentityid");
								// Enum items are compared only when both fields extend the same
								// refentityid. A differing or missing id is logged as a warning
								// and is not reported to the monitor.
								if (sourceEnumId !=null && targetEnumId != null && sourceEnumId.equals(targetEnumId)) {
									final Element sourceEnum = sourceDatadictionary.getEnumElement(GOTPropertyUtils.getPropertyValue(sourceFieldElement, "Extends"));
									if (sourceEnum != null) {
										final Element targetEnum = targetDatadictionary.getEnumElement(GOTPropertyUtils.getPropertyValue(targetFieldElement, "Extends"));
										if (targetEnum != null) {
											final List<Element> sourceEnumItems = sourceEnum.selectNodes("./EnumItem");
											for(final Element sourceEnumItem: sourceEnumItems) {
												// Items are paired by their id attribute. Each
												// removed item and each item with a changed Value is
												// reported; items added in the target are not.
												final Element targetEnumItem = (Element)targetEnum.selectSingleNode(String.format("./EnumItem[@id='%s']", sourceEnumItem.attributeValue("id")));
												if (targetEnumItem == null) {
													monitor.onWorked(sourceTable.getTableId(), sourceTable.getTableName(),
															String.format("【%s】表【%s】字段继承的Enum【%s %s】删除枚举项【%s %s】",
																	sourceTable.getTableName(),
																	sourceField.getFieldName(),
																	sourceEnum.attributeValue("name"),
																	GOTPropertyUtils.getPropertyValue(sourceEnum, "Label"),
																	sourceEnumItem.attributeValue("name"),
																	GOTPropertyUtils.getPropertyValue(sourceEnumItem, "Label")));
												} else {	// 检查值
													if (!GOTPropertyUtils.getPropertyValue(sourceEnumItem, "Value")
																		.equals(GOTPropertyUtils.getPropertyValue(targetEnumItem, "Value"))) {
														monitor.onWorked(sourceTable.getTableId(), sourceTable.getTableName(),
																String.format("【%s】表【%s】字段继承的Enum【%s %s】枚举项【%s %s】值调整【%s-->%s】",
																		sourceTable.getTableName(),
																		sourceField.getFieldName(),
																		sourceEnum.attributeValue("name"),
																		GOTPropertyUtils.getPropertyValue(sourceEnum, "Label"),
																		sourceEnumItem.attributeValue("name"),
																		GOTPropertyUtils.getPropertyValue(sourceEnumItem, "Label"),
																		GOTPropertyUtils.getPropertyValue(sourceEnumItem, "Value"),
																		GOTPropertyUtils.getPropertyValue(targetEnumItem, "Value")));
													}
												}
											}
										} else {
											log.warn(String.format("%s表%s字段关联的%s枚举实体节点不存在", sourceTable.getTableName(), sourceField.getFieldName(), GOTPropertyUtils.getPropertyValue(sourceFieldElement, "Extends")));
										}
									} else {
										log.warn(String.format("%s表%s字段关联的%s枚举实体节点不存在", targetTable.getTableName(), targetField.getFieldName(), GOTPropertyUtils.getPropertyValue(targetFieldElement, "Extends")));
									}
								} else {
									log.warn(String.format("结构错误：%s表%s字段继承不对", sourceTable.getTableName(), sourceField.getFieldName()));
								}
							} else if (sourceField.getDataType() == GOTDataType.Date ||
										sourceField.getDataType() == GOTDataType.Time ||
										sourceField.getDataType() == GOTDataType.DateTime) {
								// The message shows NOT NULL state, which is why isAllowNull is
								// negated on both sides.
								if (sourceField.isAllowNull() != targetField.isAllowNull()) {
									monitor.onWorked(sourceTable.getTableId(), sourceTable.getTableName(),
											String.format("【%s】表【%s】字段NotNull改变【%s-->%s】",
													sourceTable.getTableName(), sourceField.getFieldName(),
													!sourceField.isAllowNull(), !targetField.isAllowNull()));
								}
							}
						}
					}
				}

				// Source indexes are paired by id with target indexes, to report deletions,
				// renames and changes.
				final List<TableIndex> sourceIndexs = sourceTable.getTableIndexs();
				for (final TableIndex sourceIndex : sourceIndexs) {
					final TableIndex targetIndex = targetTable.getTableIndexById(sourceIndex.getIndexId());
					if (targetIndex == null) {
						monitor.onWorked(sourceTable.getTableId(), sourceTable.getTableName(),
											String.format("【%s】表【%s】索引删除", sourceTable.getTableName(), sourceIndex.getIndexName()));
					} else {
						if (!sourceIndex.getIndexName().equals(targetIndex.getIndexName())) {
							monitor.onWorked(sourceTable.getTableId(), sourceTable.getTableName(),
									String.format("【%s】表【%s】索引重命名【%s-->%s】",
											sourceTable.getTableName(), sourceIndex.getIndexName(),
											sourceIndex.getIndexName(), targetIndex.getIndexName()));
						}
						if (sourceIndex.isUnique() != targetIndex.isUnique()) {
							monitor.onWorked(sourceTable.getTableId(), sourceTable.getTableName(),
									String.format("【%s】表【%s】索引唯一性改变【%s-->%s】",
											sourceTable.getTableName(),
											sourceIndex.getIndexName(), sourceIndex.isUnique(), targetIndex.isUnique())
								);
						}
						final List<String> sourceIndexFields = sourceIndex.getIndexFields();
						final List<String> targetIndexFields = targetIndex.getIndexFields();

						// Columns are compared by position. At each position both sides must be
						// the same kind, item or plain, and resolve to the same field id, plus the
						// same item id for items. Because ids are compared rather than names,
						// renaming a field alone does not count as an index change. The first
						// difference reports both full lists and ends the loop.
						if (sourceIndexFields.size() != targetIndexFields.size()) {
							monitor.onWorked(sourceTable.getTableId(), sourceTable.getTableName(),
									String.format("【%s】表【%s】索引的索引列改变【%s-->%s】",
											sourceTable.getTableName(),
											sourceIndex.getIndexName(), sourceIndexFields, targetIndexFields)
								);
						} else {
							for (int i = 0; i < sourceIndexFields.size(); i++) {
								final String sourceIndexFieldName = sourceIndexFields.get(i);
								final String targetIndexFieldName = targetIndexFields.get(i);
								// Each side's column name is split using the length of its item
								// name, so ADDR_CITY with item CITY gives field ADDR.
								if (sourceIndex.getArrayItem(sourceIndexFieldName) != null) {
									final String sourceArrayItemName = sourceIndex.getArrayItem(sourceIndexFieldName);
									final String sourceFieldName = sourceIndexFieldName.substring(0,
											sourceIndexFieldName.length() - sourceArrayItemName.length() -1);
									final TableField sourceIndexField =
											sourceTable.getTableFieldByName(sourceFieldName);

									if (targetIndex.getArrayItem(targetIndexFieldName) == null) {
										monitor.onWorked(sourceTable.getTableId(), sourceTable.getTableName(),
												String.format("【%s】表【%s】索引的索引列改变【%s-->%s】",
														sourceTable.getTableName(),
														sourceIndex.getIndexName(), sourceIndexFields, targetIndexFields)
											);
										break;
									}
									final ArrayItem sourceArrayItem = sourceIndexField.getArrayItemByName(sourceArrayItemName);
									final String targetArrayItemName = targetIndex.getArrayItem(targetIndexFieldName);
									final String targetFieldName = targetIndexFieldName.substring(0, targetIndexFieldName.length() - targetArrayItemName.length()-1);
									final TableField targetIndexField = targetTable.getTableFieldByName(targetFieldName);

									// Same position, different owning field: the column was
									// replaced, not renamed.
									if (!sourceIndexField.getFieldId().equals(targetIndexField.getFieldId())) {
										monitor.onWorked(sourceTable.getTableId(), sourceTable.getTableName(),
												String.format("【%s】表【%s】索引的索引列改变【%s-->%s】",
														sourceTable.getTableName(),
														sourceIndex.getIndexName(), sourceIndexFields, targetIndexFields)
											);
										break;
									}

									final ArrayItem targetArrayItem = targetIndexField.getArrayItemByName(targetArrayItemName);
									if (!sourceArrayItem.getItemId().equals(targetArrayItem.getItemId())) {
										monitor.onWorked(sourceTable.getTableId(), sourceTable.getTableName(),
												String.format("【%s】表【%s】索引的索引列改变【%s-->%s】",
														sourceTable.getTableName(),
														sourceIndex.getIndexName(),
														sourceIndexFields,
														targetIndexFields));
										break;
									}
								} else {
									final TableField sourceIndexField = sourceTable.getTableFieldByName(sourceIndexFieldName);
									if (targetIndex.getArrayItem(targetIndexFieldName) != null) {
										monitor.onWorked(sourceTable.getTableId(), sourceTable.getTableName(),
												String.format("【%s】表【%s】索引的索引列改变【%s-->%s】",
														sourceTable.getTableName(),
														sourceIndex.getIndexName(),
														sourceIndexFields,
														targetIndexFields));
										break;
									}

									final TableField targetIndexField = targetTable.getTableFieldByName(targetIndexFieldName);
									if (!sourceIndexField.getFieldId().equals(targetIndexField.getFieldId())) {
										monitor.onWorked(sourceTable.getTableId(), sourceTable.getTableName(),
												String.format("【%s】表【%s】索引的索引列改变【%s-->%s】",
														sourceTable.getTableName(),
														sourceIndex.getIndexName(),
														sourceIndexFields,
														targetIndexFields));
										break;
									}
								}
							}
						}
					}
				}
			}

			// This second pass over the target reports new tables, new fields, new items of
			// existing Component fields, and new indexes.
			for (final Table targetTable : targetTables) {
				final Table sourceTable = searchTableForId(targetTable.getTableId(), sourceTables);
				if (sourceTable == null) {
					monitor.onWorked(targetTable.getTableId(),
									targetTable.getTableName(),
									String.format("【%s】表新增", targetTable.getTableName()));
					continue;
				}
				final List<TableField> targetFields = targetTable.getTableFields();
				for (final TableField targetField : targetFields) {
					final TableField sourceField = sourceTable.getTableFieldById(targetField.getFieldId());
					if (sourceField == null) {
						monitor.onWorked(sourceTable.getTableId(), sourceTable.getTableName(),
								String.format("【%s】表新增【%s】字段", sourceTable.getTableName(), targetField.getFieldName()));
						continue;
					}
					// A new field is reported once and not again for each item, because the
					// continue above skips its item loop.
					if (targetField.getDataType() == GOTDataType.Component) {
						final List<ArrayItem> targetArrayItems = targetField.getArrayItems();
						for (final ArrayItem targetArrayItem : targetArrayItems) {
							final ArrayItem sourceArrayItem = sourceField.getArrayItemById(targetArrayItem.getItemId());
							if (sourceArrayItem == null) {
								monitor.onWorked(sourceTable.getTableId(), sourceTable.getTableName(),
										String.format("【%s】表新增【%s_%s】字段", sourceTable.getTableName(), sourceField.getFieldName(), targetArrayItem.getItemName()));
							}
						}
					}
				}

				final List<TableIndex> targetIndexs = targetTable.getTableIndexs();
				for (final TableIndex targetIndex : targetIndexs) {
					final TableIndex sourceIndex = sourceTable.getTableIndexById(targetIndex.getIndexId());
					if (sourceIndex == null) {
						monitor.onWorked(sourceTable.getTableId(), sourceTable.getTableName(),
										String.format("【%s】表新增【%s】索引", sourceTable.getTableName(), targetIndex.getIndexName()));
					}
				}
			}
		} catch (final Exception e) {
			monitor.onException(e);
		} finally {
			monitor.onComplete();
		}
		log.info(String.format("数据结构比较完成，耗时:%s ms", (System.currentTimeMillis() - startTimeMillis)));
	}

	/**
	 * Applies the source-to-target change to the tables whose ids are listed, inside one
	 * transaction. On any Exception the transaction is rolled back and the failure goes to the
	 * monitor. The mergeDatas before hooks run ahead of every schema change. The after hooks run
	 * once columns have their final names and sizes, but before changed and new indexes are
	 * created and before NOT NULL is applied to date and time columns.
	 */
	@Override
	public void modifyDatabase(final Collection<String> tables,
		final Datadictionary sourceDatadictionary,
		final Datadictionary targetDatadictionary,
		final Database database,
		final List<MergeData> mergeDatas,
		final ProgressMonitor monitor) {
		log.info("执行数据库结构拟合...");
		try {
			monitor.onStart();
			// Both dictionaries are read before the transaction starts, so a read failure rolls
			// back a transaction that has not begun.
			final Collection<Table> sourceTables = sourceDatadictionary.readerTables();
			final Collection<Table> targetTables = targetDatadictionary.readerTables();
			// Every schema step and both hook rounds below share this one transaction; commit
			// happens only after the last step.
			database.beginTransaction();

			if (mergeDatas != null) { // 执行拟合前
				for (final MergeData mergeScript : mergeDatas) {
					log.info(String.format("执行数据拟合（%s）：%s", "beforeModifySchema", mergeScript.getClass().getName()));
					mergeScript.before(database);
				}
			}

			// Changed indexes are dropped before any column work and recreated by changeIndexs
			// afterwards. That way no index refers to a column while it is renamed, resized or
			// dropped.
			changeIndexsPre(tables, sourceTables, targetTables, database, monitor);
			// Drops come before renames and adds, so a name freed by a dropped table or column can
			// be reused by a rename or a new column.
			dropTables(tables, sourceTables, targetTables, database, monitor);
			renameTables(tables, sourceTables, targetTables, database, monitor);
			// Adds follow renames, so new columns are placed among fields that already carry their
			// target names.
			addTables(tables, sourceTables, targetTables, database, monitor);
			// Lengths are changed after adds; changeTables narrows in one pass and widens in a
			// second.
			changeTables(tables, sourceTables, targetTables, database, monitor);
			if (mergeDatas != null) { // 执行拟合后
				for (final MergeData mergeData : mergeDatas) {
					log.info(String.format("执行数据拟合（%s）：%s", "afterModifySchema", mergeData.getClass().getName()));
					mergeData.after(database);
				}
			}
			// Indexes are created only after the after hooks, so those hooks can rewrite data that
			// a new unique index would otherwise reject.
			changeIndexs(tables, sourceTables, targetTables, database, monitor);
			adjustTableFieldAllowNull(tables, sourceTables, targetTables, database, monitor); // 放在所有数据拟合执行完毕后执行
			database.commitTransaction();
		} catch (final Exception e) {
			database.rollbackTransaction();
			monitor.onException(e);
		} finally {
			monitor.onComplete();
		}
		log.info("完成数据库结构拟合");
	}

	/**
	 * Drops tables absent from the target and, for kept tables, the indexes, fields and array
	 * items that the target removed, reporting each one. Tables absent from the source are new and
	 * are left to addTables. A field whose type differs between the versions aborts the whole
	 * modification.
	 */
	private void dropTables(final Collection<String> tables,
							final Collection<Table> sourceTables,
							final Collection<Table> targetTables,
							final Database database,
							final ProgressMonitor monitor) {
		for (final String tableId : tables) {
			final Table sourceTable = searchTableForId(tableId, sourceTables);
			final Table targetTable = searchTableForId(tableId, targetTables);

			if (sourceTable == null) { // 新增表
				continue;
			}
			// A table missing from the target is dropped together with its data; nothing else in
			// that table is looked at.
			if (targetTable == null) {
				database.dropTable(sourceTable.getDBTableName());
				monitor.onWorked(tableId, sourceTable.getTableName(),
						String.format("删除数据库【%s】表", sourceTable.getTableName()));
				continue;
			}
			final List<TableIndex> sourceIndexs = sourceTable.getTableIndexs();
			// Indexes removed in the target are dropped by their source definition; indexes that
			// changed are left to changeIndexsPre and changeIndexs.
			for (final TableIndex sourceIndex : sourceIndexs) {
				final TableIndex targetIndex = targetTable.getTableIndexById(sourceIndex.getIndexId());
				if (targetIndex == null) {
					database.dropIndex(sourceIndex);
					monitor.onWorked(tableId, sourceTable.getTableName(),
							String.format("删除【%s】表【%s】索引",
									sourceTable.getTableName(), sourceIndex.getIndexName()));
				}
			}
			// Fields are paired by id. A field absent from the target has its column dropped.
			final List<TableField> sourceFields = sourceTable.getTableFields();
			for (final TableField sourceField : sourceFields) {
				final TableField targetField = targetTable.getTableFieldById(sourceField.getFieldId());
				if (targetField == null) {
					database.dropColumn(sourceField);
					if(sourceField.getDataType() == GOTDataType.Component &&
					  sourceField.getArrayItems().isEmpty()) {
						// 若删除字段为维度项，则基于表找到所有相关维度项字段，
						// 再基于GOT源数据字典字段比较，若GOT源数据字典不存在，则删除
						final Table dbTable = database.readerTable(sourceField.getDBTableName());
						dbTable.getTableFields().forEach(dbField -> {
							if (!dbField.getDBFieldName().startsWith(sourceField.getDBFieldName())) {
								return;
							}
							TableField field = sourceTable.getTableFieldByName(dbField.getGOTFieldName(),
																				database.isIdentifierCS());
							if (field == null) {	// 字段不存在
								database.dropColumn(sourceTable.getDBTableName(),
													dbField.getDBFieldName());
							}
						});						
					}
						
					monitor.onWorked(tableId, sourceTable.getTableName(),
							String.format("【%s】表删除【%s】字段", sourceTable.getTableName(),
									sourceField.getFieldName()));
					continue;
				}

				// A type change cannot be applied by these steps, so it aborts the run before
				// anything else in this table changes.
				if (sourceField.getDataType() != targetField.getDataType()) {
					throw new RuntimeException(
							String.format("【%s】表【%s】字段数据类型不一致【%s-->%s】",
									sourceTable.getTableName(),
									sourceField.getFieldName(),
									sourceField.getDataType(),
									targetField.getDataType()));
				}

				// For a kept Component field, only items removed in the target are dropped; new
				// items are left to addTables.
				if (sourceField.getDataType() == GOTDataType.Component) {
					final List<ArrayItem> sourceArrayItems = sourceField.getArrayItems();
					for (final ArrayItem sourceArrayItem : sourceArrayItems) {
						final ArrayItem targetArrayItem = targetField.getArrayItemById(sourceArrayItem.getItemId());
						if (targetArrayItem == null) {
							database.dropColumn(sourceArrayItem);
							monitor.onWorked(tableId, sourceTable.getTableName(),
										String.format("【%s】表删除【%s.%s】字段",
														sourceTable.getTableName(),
														sourceField.getFieldName(),
														sourceArrayItem.getItemName()
														));
						}
					}
				}
			}
		}
	}

	/**
	 * Renames the fields of every kept table, then the tables whose name changed. If the target
	 * name is still held by another source table that survives in the target, this table first
	 * moves to a temporary name and takes its final name only after all tables are processed,
	 * which lets two tables swap names. Temporary names are the target name plus a random number
	 * from 100 to 199.
	 */
	private void renameTables(final Collection<String> tables,
							final Collection<Table> sourceTables,
							final Collection<Table> targetTables,
							final Database database,
							final ProgressMonitor monitor) {
		final Map<String, String> temporaryNameMap = new HashMap<String, String>();
		for (final String tableId : tables) {
			final Table sourceTable = searchTableForId(tableId, sourceTables);
			final Table targetTable = searchTableForId(tableId, targetTables);

			// Tables added or dropped have nothing to rename.
			if (sourceTable == null || targetTable == null) { // 新增表
				continue;
			}
			// Columns are renamed before the table itself, while the table still has its source
			// name.
			renameTableField(sourceTable, targetTable, database, monitor);

			if (!sourceTable.getTableName().equals(targetTable.getTableName())) {
				Table table = searchTableForName(targetTable.getTableName(), sourceTables);
				if (table != null && searchTableForId(table.getTableId(), targetTables) != null) {
					// For target ORDERS the candidates are ORDERS100 to ORDERS199. The loop
					// retries while the candidate belongs to a source table that survives, or is
					// already used as a temporary name in this run.
					String temporaryName = targetTable.getTableName() + (int) ((Math.random() + 1) * 100);
					table = searchTableForName(temporaryName, sourceTables);
					while ((table != null && searchTableForId(table.getTableId(), targetTables) != null)
							|| temporaryNameMap.containsKey(temporaryName)) {
						temporaryName = targetTable.getTableName() + (int) ((Math.random() + 1) * 100);
						table = searchTableForName(temporaryName, sourceTables);
					}
					database.renameTable(sourceTable.getDBTableName(), temporaryName);
					monitor.onWorked(sourceTable.getTableId(), sourceTable.getTableName(),
										String.format("【%s】重命名【%s-->%s】",
														sourceTable.getTableName(),
														sourceTable.getTableName(),
														targetTable.getTableName()));
					// Maps the temporary name to the final database name. The entries are applied
					// after the loop, in HashMap order.
					temporaryNameMap.put(temporaryName, targetTable.getDBTableName());
					continue;
				} else if (table != null && database.exitTable(targetTable.getDBTableName())) {
					throw new RuntimeException(String.format("数据库存在ignoreTable与datadictionary Table重名【%s】", targetTable.getTableName()));
				}
				database.renameTable(sourceTable.getDBTableName(), targetTable.getDBTableName());
				monitor.onWorked(sourceTable.getTableId(), sourceTable.getTableName(),
									String.format("【%s】重命名【%s-->%s】",
													sourceTable.getTableName(),
													sourceTable.getTableName(),
													targetTable.getTableName()));
			}
		}
		// Second phase: every table with a temporary name is moved to its final name. By now every
		// holder of those names has been renamed away.
		final Iterator<Entry<String, String>> it = temporaryNameMap.entrySet().iterator(); // temporary
		while (it.hasNext()) {
			final Entry<String, String> entry = it.next();
			database.renameTable(entry.getKey(), entry.getValue());
		}
	}

	/**
	 * Renames the columns of one table from source to target names, for plain fields and for array
	 * item columns. A rename whose target name is still held by another column that survives in
	 * the target first goes to a temporary name. The two maps record the final name and a renamed
	 * copy of the model object, so the second phase can issue the final rename. Type changes abort
	 * with a RuntimeException.
	 */
	private void renameTableField(final Table sourceTable,
									final Table targetTable,
									final Database database,
									final ProgressMonitor monitor) {
		final Map<String, String> temporaryNameMap = new HashMap<String, String>();
		final Map<String, Object> temporaryObjectMap = new HashMap<String, Object>();

		for (final TableField sourceField : sourceTable.getTableFields()) {
			final TableField targetField = targetTable.getTableFieldById(sourceField.getFieldId());
			if (targetField == null) { // 删除字段
				continue;
			}
			if (sourceField.getDataType() != targetField.getDataType()) {
				throw new RuntimeException(String
						.format("结构错误：新老结构【%s】表【%s】字段数据类型【%s-->%s】发生改变", sourceTable
								.getTableName(),
								sourceField.getFieldName(),
								sourceField.getDataType(),
								targetField.getDataType()));
			}

			// An item column is renamed when either its field or its own item name changed,
			// because both parts make up the column name.
			if (sourceField.getDataType() == GOTDataType.Component) { // 处理维度项
				final List<ArrayItem> sourceArrayItems = sourceField.getArrayItems();
				for (final ArrayItem sourceArrayItem : sourceArrayItems) {
					final ArrayItem targetArrayItem = targetField.getArrayItemById(sourceArrayItem.getItemId());
					if (targetArrayItem == null) { // 删除维度项
						continue;
					}
					if (sourceField.getFieldName().equals(targetField.getFieldName())
						&& sourceArrayItem.getItemName().equals(targetArrayItem.getItemName())) { // 未重命名
						continue;
					}

					// An item renamed to field_item must not collide with a plain source field of
					// exactly that name that the target keeps; that conflict stops the run.
					TableField tableField = sourceTable
												.getTableFieldByName(targetField.getFieldName() + "_"
																			+ targetArrayItem.getItemName());
					if (tableField != null && tableField.getDataType() != GOTDataType.Component) {
						if (targetTable.getTableFieldById(tableField.getFieldId()) != null) { // 目标结构仍保留该字段
							throw new RuntimeException(String.format(
									"【%s】表【%s %s】与【%s %s %s】字段名称冲突",
									sourceTable.getTableName(), tableField.getDataType(),
									tableField.getFieldName(), targetField.getDataType(),
									targetField.getFieldName(), targetArrayItem.getItemName()));
						}
					}

					boolean nameConflict = false; // 重命名字段名称存在，字段冲突
					// If the target field name belongs to the same Component field, another of its
					// items already named like the target item, and kept in the target, blocks the
					// rename. If it belongs to a different field that survives, any target item
					// with that name blocks it.
					TableField s_tableField = sourceTable.getTableFieldByName(targetField.getFieldName());
					if (s_tableField != null && s_tableField.getDataType() == GOTDataType.Component) {
						if (s_tableField.getFieldId().equals(sourceField.getFieldId())) { // 检查维度项
							final ArrayItem arrayItem = s_tableField.getArrayItemByName(targetArrayItem.getItemName());
							if (arrayItem != null
								&& !arrayItem.getItemId().equals(sourceArrayItem.getItemId())) { // 不是当前归调维度项
								if (targetField.getArrayItemById(arrayItem.getItemId()) != null) {// 目标没有处理,存在问题
									nameConflict = true;
								}
							}
						} else { // 另外字段，新增了维度项
							final TableField t_tableField = targetTable.getTableFieldById(s_tableField.getFieldId());
							if (t_tableField != null) {
								final ArrayItem arrayItem = t_tableField.getArrayItemByName(targetArrayItem.getItemName());
								if (arrayItem != null) {
									nameConflict = true;
								}
							}
						}
					}
					if (nameConflict) { // 名称冲突，先重命名为临时名称
						// A temporary item name is the target item name plus 100 to 199. It is
						// retried until no kept item holds it and this table's map does not
						// already use it.
						String temporaryName = targetArrayItem.getItemName() + (int) ((Math.random() + 1) * 100);
						while (true) {
							if (s_tableField.getFieldId().equals(sourceField.getFieldId())) { // 检查维度项
								final ArrayItem arrayItem = s_tableField.getArrayItemByName(temporaryName);
								if (arrayItem != null
									&& !arrayItem.getItemId().equals(sourceArrayItem.getItemId())) { // 不是当前归调维度项
									if (targetField.getArrayItemById(arrayItem.getItemId()) != null) {// 目标没有处理,存在问题
										temporaryName = targetArrayItem.getItemName()
															+ (int) ((Math.random() + 1) * 100);
										continue;
									}
								}
							} else { // 另外字段，新增了维度项
								final TableField t_tableField = targetTable.getTableFieldById(s_tableField.getFieldId());
								if (t_tableField != null) {
									final ArrayItem arrayItem = t_tableField.getArrayItemByName(temporaryName);
									if (arrayItem != null) {
										temporaryName = targetArrayItem.getItemName()
															+ (int) ((Math.random() + 1) * 100);
										continue;
									}
								}
							}
							
							if (!temporaryNameMap.containsKey(temporaryName)) { break; }	// 名称正常没有被占用退出
														
							temporaryName = targetArrayItem.getItemName() + (int) ((Math.random() + 1) * 100);
						}
						database.renameColumn(sourceArrayItem, targetField.getDBFieldName(), temporaryName);
						monitor.onWorked(sourceTable.getTableId(),
										sourceTable.getTableName(),
										String.format("【%s】表【%s】字段重命名【%s_%s-->%s_%s】",
														sourceTable.getTableName(),
														sourceField.getFieldName(),
														sourceField.getFieldName(),
														sourceArrayItem.getItemName(),
														targetField.getFieldName(),
														targetArrayItem.getItemName()));
						// The clone records the temporary item name and the target field name, so
						// the second phase can rename it from there.
						final ArrayItem arrayItem = sourceArrayItem.clone();
						arrayItem.getTableField().setFieldName(targetField.getFieldName());
						arrayItem.setItemName(temporaryName);

						// Here the map key is the temporary item name and the value is the final
						// item name.
						temporaryNameMap.put(temporaryName, targetArrayItem.getItemName());
						temporaryObjectMap.put(temporaryName, arrayItem);
					} else {
						database.renameColumn(sourceArrayItem, targetField.getDBFieldName(),
												targetArrayItem.getItemName());
						monitor.onWorked(sourceTable.getTableId(), sourceTable.getTableName(),
											String.format("【%s】表【%s】字段重命名【%s_%s-->%s_%s】",
															sourceTable.getTableName(),
															sourceField.getFieldName(),
															sourceField.getFieldName(),
															sourceArrayItem.getItemName(),
															targetField.getFieldName(),
															targetArrayItem.getItemName()));
					}
				}
			} else { // 不是组合字段
				// Plain fields whose name is unchanged need no work.
				if (sourceField.getFieldName().equals(targetField.getFieldName())) { // 未重命名
					continue;
				}
				// If another source field already holds the target name and the target keeps it,
				// this field goes through a temporary name. If that holder is being dropped,
				// dropTables has already removed it, so the rename goes straight to the target
				// name.
				TableField tableField = sourceTable.getTableFieldByName(targetField.getFieldName());

				if (tableField != null) {
					if (targetTable.getTableFieldById(tableField.getFieldId()) != null) { // 目标结构仍保留该字段
						String suffix = String.valueOf(
								(int) ((Math.random() + 1) * 100));
						String temporaryName = targetField.getFieldName() + suffix;
						tableField = sourceTable.getTableFieldByName(temporaryName);	// 目标数据库存在数据，或者已键值对处理存在，则重新生成
						while ((tableField != null && targetTable.getTableFieldById(tableField.getFieldId()) != null) 
								|| temporaryNameMap.containsKey(temporaryName)) {
							// 确保随机可以不相等
							suffix = String.valueOf(
									(int) ((Math.random() + 1) * 100));
							temporaryName = targetField.getFieldName() + suffix;
							tableField = sourceTable.getTableFieldByName(temporaryName);
						}
						// The database name takes the same numeric suffix, so CODE becomes
						// CODE137. Here the map key is the temporary database name, unlike the
						// item branch, which keys by item name.
						final String temporaryDBFieldName = targetField.getDBFieldName() + suffix;
						database.renameColumn(sourceField, temporaryDBFieldName);

						monitor.onWorked(sourceTable.getTableId(),
										sourceTable.getTableName(),
										String.format("【%s】表【%s】字段重命名【%s-->%s】",
													  sourceTable.getTableName(),
													  sourceField.getFieldName(),
													  sourceField.getFieldName(),
													  targetField.getFieldName())
										);

						tableField = sourceField.clone();
						tableField.setFieldName(temporaryDBFieldName);
						temporaryNameMap.put(temporaryDBFieldName, targetField.getDBFieldName());
						temporaryObjectMap.put(temporaryDBFieldName, tableField);
					} else {	// 是表删除字段
						database.renameColumn(sourceField, targetField.getDBFieldName());
						monitor.onWorked(sourceTable.getTableId(),
								sourceTable.getTableName(),
								String.format("【%s】表【%s】字段重命名【%s-->%s】",
											  sourceTable.getTableName(),
											  sourceField.getFieldName(),
											  sourceField.getFieldName(),
											  targetField.getFieldName())
								);
					}
				} else {		// 不存在
					database.renameColumn(sourceField, targetField.getDBFieldName());
					monitor.onWorked(sourceTable.getTableId(),
									sourceTable.getTableName(),
									String.format("【%s】表【%s】字段重命名【%s-->%s】",
												  sourceTable.getTableName(),
												  sourceField.getFieldName(),
												  sourceField.getFieldName(),
												  targetField.getFieldName()
												  )
									);
				}
			}
		}
		// Second phase: each temporary column is renamed to its final name, choosing the call by
		// the stored object's type. Items also pass their field's database name, because their
		// column name includes it.
		final Iterator<Entry<String, String>> it = temporaryNameMap.entrySet().iterator(); // temporary
		while (it.hasNext()) {
			final Entry<String, String> entry = it.next();
			final Object object = temporaryObjectMap.get(entry.getKey());
			if (object instanceof TableField) {
				final TableField tableField = (TableField) object;
				database.renameColumn(tableField, entry.getValue());
			} else if (object instanceof ArrayItem) {
				final ArrayItem arrayItem = (ArrayItem) object;
				database.renameColumn(arrayItem, arrayItem.getTableField().getDBFieldName(), entry.getValue());
			}
		}
	}

	/**
	 * Creates tables that are new in the target. For existing tables it adds the fields and array
	 * items that are new in the target, in target order. Each new column is placed after the
	 * previous target field, or for items after an anchor item when getFirstArrayItem gives one.
	 * New Date, Time and DateTime columns are created nullable; adjustTableFieldAllowNull applies
	 * NOT NULL at the end.
	 */
	private void addTables(final Collection<String> tables,
							final Collection<Table> sourceTables,
							final Collection<Table> targetTables,
							final Database database,
							final ProgressMonitor monitor) {
		for (final String tableId : tables) {
			final Table sourceTable = searchTableForId(tableId, sourceTables);
			final Table targetTable = searchTableForId(tableId, targetTables);

			if (targetTable == null) {
				continue;
			}

			if (sourceTable == null) { // 新增表
				database.createTable(targetTable);
				monitor.onWorked(tableId,
									targetTable.getTableName(),
									String.format("【%s】表新增", targetTable.getTableName()));
				continue;
			}

			// An index loop rather than for-each, because the anchor is the previous element.
			final List<TableField> targetFields = targetTable.getTableFields();
			for (int i = 0; i < targetFields.size(); i++) {
				final TableField targetField = targetFields.get(i);
				final TableField sourceField = sourceTable.getTableFieldById(targetField.getFieldId());
				// The anchor is the target field just before this one, or null for the first. In
				// target order A, B, C, a new C is placed after B.
				final TableField beforeColumn = i > 0?targetFields.get(i-1):null;

				if (sourceField == null) { // 新增字段
		
					// The target model is made nullable only for the createColumn call and
					// restored right after, so later steps still see the real NOT NULL setting.
					boolean allowNull = targetField.isAllowNull();
					if (!targetField.isAllowNull() &&
						(targetField.getDataType() == GOTDataType.Date ||
						targetField.getDataType() == GOTDataType.Time ||
						targetField.getDataType() == GOTDataType.DateTime)) {
						targetField.setAllowNull(true);
					}
					database.createColumn(targetField, beforeColumn);
					targetField.setAllowNull(allowNull);
					monitor.onWorked(tableId, sourceTable.getTableName(),
										String.format("【%s】表新增【%s】字段", sourceTable.getTableName(),
														targetField.getFieldName()));
					continue;
				}
				if (targetField.getDataType() != sourceField.getDataType()) {
					throw new RuntimeException(
							String.format("结构错误：新老结构【%s】表【%s】字段数据类型发生改变",
											sourceTable.getTableName(),
											sourceField.getDataType(),
											targetField.getDataType()));
				}

				// Only items that are new in the target are handled here; changes to existing
				// items belong to changeTables.
				if (sourceField.getDataType() == GOTDataType.Component) {
					final List<ArrayItem> targetArrayItems = targetField.getArrayItems();
					for (int j = 0; j < targetArrayItems.size(); j++) {
						final ArrayItem targetArrayItem = targetArrayItems.get(j);
						final ArrayItem targetFirstArrayItem = targetField.getFirstArrayItem(targetArrayItem);
						final ArrayItem sourceArrayItem = sourceField.getArrayItemById(targetArrayItem.getItemId());

						if (sourceArrayItem == null) { // 新增维度项
							// An item missing from the source can still exist as a column. If its
							// type matches it is adjusted with changeColumn; otherwise the run
							// aborts.
							if (database.exitColumn(targetArrayItem)) {
								final Table dbTable = database.readerTable(targetTable.getDBTableName());
								final TableField dbField = dbTable.getTableFieldByName(
										String.format("%s_%s",
													  targetField.getDBFieldName(),
													  targetArrayItem.getItemName()),
										database.isIdentifierCS());
								if (dbField.getDataType() != targetArrayItem.getDataType()) {
									throw new ERPException(
											String.format("数据库【%s】表【%s】字段添加失败，存在同名字段且数据类型不一致",
															targetTable.getDBTableName(),
															dbField.getDBFieldName()));
								}
								/**
								 * 调用changeColumn可能会改变默认值或者长度，但不影响字段类型
								 */
								database.changeColumn(targetArrayItem);
								monitor.onWorked(tableId,
												sourceTable.getTableName(),
												String.format("【%s】表调整【%s_%s】字段",
																sourceTable.getTableName(),
																targetField.getFieldName(),
																targetArrayItem.getItemName()));
							} else {
								// Without an anchor item, the item column goes after the previous
								// target field.
								if (targetFirstArrayItem != null) {
									database.createColumn(targetArrayItem, targetFirstArrayItem);
								} else {
									database.createColumn(targetArrayItem, beforeColumn);
								}
								
								monitor.onWorked(tableId,
												sourceTable.getTableName(),
												String.format("【%s】表新增【%s_%s】字段",
																sourceTable.getTableName(),
																targetField.getFieldName(),
																targetArrayItem.getItemName()));
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Adjusts column attributes for fields kept in the target, in two passes. The first pass
	 * narrows String lengths, applies Decimal scale changes, relaxes nullability on Date, Time and
	 * DateTime, and applies auto-increment changes. The second pass widens String lengths. Both
	 * passes cover item columns; a type change or a non-String item aborts the run.
	 */
	private void changeTables(final Collection<String> tables,
							  final Collection<Table> sourceTables,
							  final Collection<Table> targetTables,
							  final Database database,
							  final ProgressMonitor monitor) {
		for (final String tableId : tables) {
			final Table sourceTable = searchTableForId(tableId, sourceTables);
			final Table targetTable = searchTableForId(tableId, targetTables);

			if (sourceTable == null || targetTable == null) { // 新增表
				continue;
			}
			// Fields are paired by id; fields removed in the target were already dropped.
			for (final TableField sourceField : sourceTable.getTableFields()) {
				final TableField targetField = targetTable.getTableFieldById(sourceField.getFieldId());
				if (targetField == null) { // 删除字段
					continue;
				}

				if (sourceField.getDataType() != targetField.getDataType()) {
					throw new RuntimeException(String
							.format("结构错误：新老结构【%s】表【%s】字段数据类型【%s-->%s】发生改变", sourceTable
									.getTableName(),
									sourceField.getFieldName(),
									sourceField.getDataType(),
									targetField.getDataType()));
				}

				if (sourceField.getDataType() == GOTDataType.Component) {
					final List<ArrayItem> sourceArrayItems = sourceField.getArrayItems();
					for (final ArrayItem sourceArrayItem : sourceArrayItems) { // 处理维度项
						final ArrayItem targetArrayItem =
							targetField.getArrayItemById(sourceArrayItem.getItemId());
						if (targetArrayItem == null) { // 删除维度项
							continue;
						}
						if (sourceArrayItem.getDataType() != targetArrayItem.getDataType()) {
							throw new RuntimeException(String
									.format("结构错误：新老结构【%s】表【%s_%s】字段数据类型【%s-->%s】发生改变",
											sourceTable.getTableName(),
											sourceField.getFieldName(),
											sourceArrayItem.getItemName(),
											sourceField.getDataType(),
											targetField.getDataType()));
						}
						// Narrowing only, where the source is longer than the target, for example
						// 100 to 50. Widening is left to the second pass.
						if (sourceArrayItem.getDataType() == GOTDataType.String) {
							if (sourceArrayItem.getMax_length() > targetArrayItem.getMax_length()) {
								/**
								 * changeColumn 包含数据长度, 非空改变
								 */
								database.changeColumn(targetArrayItem);
								monitor.onWorked(tableId,
													sourceTable.getTableName(),
													String.format("【%s】表【%s_%s】字段长度调整【%s-->%s】",
																sourceTable.getTableName(),
																sourceField.getFieldName(),
																sourceArrayItem.getItemName(),
																sourceArrayItem.getMax_length(),
																targetArrayItem.getMax_length()));
							}
						} else {
							throw new RuntimeException(String
									.format("不支持的维度项数据类型【tableName=%s，tableFieldName=%s，arrayItem=%s，dataType=%s】",
											sourceTable.getTableName(),
											sourceField.getFieldName(),
											sourceArrayItem.getItemName(),
											sourceField.getDataType()));
						}
					}
				} else if (sourceField.getDataType() == GOTDataType.String) {
					// Same narrowing rule for plain String fields.
					if (sourceField.getMax_length() > targetField.getMax_length()) {
						database.changeColumn(targetField);
						monitor.onWorked(tableId,
											sourceTable.getTableName(),
											String.format("【%s】表【%s】字段长度调整【%s-->%s】",
															sourceTable.getTableName(),
															sourceField.getFieldName(),
															sourceField.getMax_length(),
															targetField.getMax_length()));
					}
				} else if (sourceField.getDataType() == GOTDataType.Decimal) {
					// Scale changes in either direction are applied in this pass.
					if (sourceField.getScale() != targetField.getScale()) {
						database.changeColumn(targetField);
						monitor.onWorked(tableId,
											sourceTable.getTableName(),
											String.format("【%s】表【%s】字段小数位数调整【%s-->%s】",
															sourceTable.getTableName(),
															sourceField.getFieldName(),
															sourceField.getScale(),
															targetField.getScale()));
					}
				} else if(sourceField.getDataType() == GOTDataType.Date ||
						   sourceField.getDataType() == GOTDataType.Time ||
						   sourceField.getDataType() == GOTDataType.DateTime) {
					// If the target is NOT NULL, the column is made nullable for now; if the
					// target allows null, this applies that directly.
					if (sourceField.isAllowNull() != targetField.isAllowNull()) {
						// 先按允许NULL调整，非空约束在数据拟合后由adjustTableFieldAllowNull处理
						boolean allowNull = targetField.isAllowNull();
						if (!targetField.isAllowNull() &&
							(targetField.getDataType() == GOTDataType.Date ||
							targetField.getDataType() == GOTDataType.Time ||
							targetField.getDataType() == GOTDataType.DateTime)) {
							targetField.setAllowNull(true);
						}
						database.changeColumn(targetField);
						targetField.setAllowNull(allowNull);
						monitor.onWorked(tableId,
										sourceTable.getTableName(),
										String.format("【%s】表【%s】字段NotNull调整【%s-->%s】",
														sourceTable.getTableName(),
														sourceField.getFieldName(),
														!sourceField.isAllowNull(),
														!targetField.isAllowNull()
														));
					}
				} else if (sourceField.isAutoIncrement() != targetField.isAutoIncrement()) {
					database.changeColumn(targetField);
					monitor.onWorked(tableId,
									sourceTable.getTableName(),
									String.format("【%s】表【%s】字段自增长发生改变【%s-->%s】",
													sourceTable.getTableName(),
													sourceField.getFieldName(),
													sourceField.isAutoIncrement(),
													targetField.isAutoIncrement()
													));
				}
			}

			// 扩大字段长度
			for (final TableField sourceField : sourceTable.getTableFields()) {
				// Second pass, for widening only; it repeats the type checks so it can be read on
				// its own.
				final TableField targetField = targetTable.getTableFieldById(sourceField.getFieldId());
				if (targetField == null) { // 删除字段
					continue;
				}

				if (sourceField.getDataType() != targetField.getDataType()) {
					throw new RuntimeException(String
							.format("结构错误：新老结构【%s】表【%s】字段数据类型【%s-->%s】发生改变", sourceTable
									.getTableName(),
									sourceField.getFieldName(),
									sourceField.getDataType(),
									targetField.getDataType()));
				}
				if (sourceField.getDataType() == GOTDataType.Component) {
					final List<ArrayItem> sourceArrayItems = sourceField.getArrayItems();
					for (final ArrayItem sourceArrayItem : sourceArrayItems) { // 处理维度项
						final ArrayItem targetArrayItem = targetField.getArrayItemById(sourceArrayItem.getItemId());
						if (targetArrayItem == null) { // 删除维度项
							continue;
						}
						if (sourceArrayItem.getDataType() != targetArrayItem.getDataType()) {
							throw new RuntimeException(String
									.format("结构错误：新老结构【%s】表【%s_%s】字段数据类型【%s-->%s】发生改变",
											sourceTable.getTableName(),
											sourceField.getFieldName(),
											sourceArrayItem.getItemName(),
											sourceField.getDataType(),
											targetField.getDataType()));
						}
						if (sourceArrayItem.getDataType() == GOTDataType.String) {
							// Widening, for example 50 to 100; equal lengths cause no change.
							if (sourceArrayItem.getMax_length() < targetArrayItem.getMax_length()) {
								database.changeColumn(targetArrayItem);
								monitor.onWorked(tableId,
										sourceTable.getTableName(),
										String.format("【%s】表【%s_%s】字段长度调整【%s-->%s】",
												sourceTable.getTableName(),
												sourceField.getFieldName(),
												sourceArrayItem.getItemName(),
												sourceArrayItem
														.getMax_length(),
												targetArrayItem
														.getMax_length())
										);
							}
						} else {
							throw new RuntimeException(String
									.format("不支持的维度项数据类型【%s %s %s %s】", sourceTable
											.getTableName(),
											sourceField.getFieldName(),
											sourceArrayItem.getItemName(),
											sourceField.getDataType()));
						}
					}
				} else if (sourceField.getDataType() == GOTDataType.String) {
					// Plain String fields widen under the same rule; scale and nullability were
					// handled in the first pass.
					if (sourceField.getMax_length() < targetField.getMax_length()) {
						database.changeColumn(targetField);
						monitor.onWorked(tableId,
											sourceTable.getTableName(),
											String.format("【%s】表【%s】字段长度调整【%s-->%s】",
															sourceTable.getTableName(),
															sourceField.getFieldName(),
															sourceField.getMax_length(),
															targetField.getMax_length()));
					}
				}
			}
		}
	}

	/**
	 * Drops each kept index whose name, uniqueness, column count or columns differ between source
	 * and target, before any column is touched. Columns are compared by position through field and
	 * item ids, so renaming a field alone does not count as a change. Indexes removed in the
	 * target are left to dropTables, and new ones to changeIndexs.
	 */
	private void changeIndexsPre(final Collection<String> tables,
								 final Collection<Table> sourceTables,
								 final Collection<Table> targetTables,
								 final Database database,
								 final ProgressMonitor monitor) {

		for (final String tableId : tables) {
			log.debug("changeIndexs " + tableId);
			final Table sourceTable = searchTableForId(tableId, sourceTables);
			final Table targetTable = searchTableForId(tableId, targetTables);
			// Tables added or dropped are skipped; their indexes go with the table.
			if (sourceTable != null && targetTable != null) {
				final List<TableIndex> sourceIndexs = sourceTable.getTableIndexs();
				for (final TableIndex sourceIndex : sourceIndexs) {
					final TableIndex targetIndex = targetTable.getTableIndexById(sourceIndex.getIndexId());
					if (targetIndex == null) {
						continue;
					}
					// The tests run in order and stop at the first change: name, then uniqueness,
					// then column count, then each position.
					boolean indexChange = false;
					if (!sourceIndex.getIndexName().equals(targetIndex.getIndexName())) {
						indexChange = true;
					} else if (sourceIndex.isUnique() != targetIndex.isUnique()) {
						indexChange = true;
					} else {
						if (sourceIndex.getIndexFields().size() == targetIndex.getIndexFields().size()) {
							final List<String> sourceIndexColumns = sourceIndex.getIndexFields();
							final List<String> targetIndexColumns = targetIndex.getIndexFields();
							for (int i = 0; i < sourceIndexColumns.size(); i++) {
								final String sourceIndexColumnName = sourceIndexColumns.get(i);
								final String targetIndexColumnName = targetIndexColumns.get(i);

								// An index column counts as an item when it contains an underscore
								// and getArrayItem resolves it. Both sides must then be items with
								// the same field id and item id. Names are split at the last
								// underscore, so ADDR_CITY gives field ADDR and item CITY.
								if (sourceIndexColumnName.contains("_") && sourceIndex.getArrayItem(sourceIndexColumnName) != null) { // 维度项
									if (targetIndexColumnName.contains("_") && targetIndex.getArrayItem(targetIndexColumnName) != null) { // 维度项
										final TableField sourceField = sourceTable
												.getTableFieldByName(
														sourceIndexColumnName
																.substring(
																		0,
																		sourceIndexColumnName
																				.lastIndexOf("_")),
														database.isIdentifierCS());
										final TableField targetField = targetTable
												.getTableFieldByName(
														targetIndexColumnName
																.substring(
																		0,
																		targetIndexColumnName
																				.lastIndexOf("_")),
														database.isIdentifierCS());

										if (!sourceField.getFieldId().equals(targetField.getFieldId())) {
											indexChange = true;
											break;
										}
										final ArrayItem sourceArrayItem = sourceField.getArrayItemByName(sourceIndexColumnName.substring(sourceIndexColumnName.lastIndexOf("_") + 1));
										final ArrayItem targetArrayItem = targetField.getArrayItemByName(targetIndexColumnName.substring(targetIndexColumnName.lastIndexOf("_") + 1));

										if (!sourceArrayItem.getItemId().equals(targetArrayItem.getItemId())) {
											indexChange = true;
											break;
										}
									} else {
										indexChange = true;
										break;
									}
								} else {
									// Plain column: the target side must also be plain and resolve
									// to the same field id.
									final TableField sourceField = sourceTable.getTableFieldByName(
																		sourceIndexColumnName,
																		database.isIdentifierCS());

									if (targetIndex.getArrayItem(targetIndexColumnName) != null) {
										indexChange = true;
										break;
									}
									final TableField targetField = targetTable.getTableFieldByName(
																		targetIndexColumnName,
																		database.isIdentifierCS());

									if (!sourceField.getFieldId().equals(targetField.getFieldId())) {
										indexChange = true;
										break;
									}
								}
							}
						} else {
							indexChange = true;
						}
					}
					// The source definition is dropped; changeIndexs later creates the target
					// definition.
					if (indexChange) {
						database.dropIndex(sourceIndex);
					}
				}
			}
		}
	}

	/**
	 * Final step. For Date, Time and DateTime fields of kept tables, it applies the target
	 * definition when the field is new or changes from nullable to NOT NULL. It first counts NULLs
	 * in the live column and changes the column only when there are none. Otherwise the change is
	 * skipped with a warning, the column stays nullable, and the transaction still commits.
	 */
	private void adjustTableFieldAllowNull(
							final Collection<String> tables,
							final Collection<Table> sourceTables,
							final Collection<Table> targetTables,
							final Database database,
							final ProgressMonitor monitor) {
		// Only kept tables are visited; a new table was created with its full definition by
		// addTables.
		for (final String tableId : tables) {
			final Table sourceTable = searchTableForId(tableId, sourceTables);
			final Table targetTable = searchTableForId(tableId, targetTables);

			if (targetTable == null || sourceTable == null) { // 新增表
				continue;
			}

			final List<TableField> targetFields = targetTable.getTableFields();
			for (int i = 0; i < targetFields.size(); i++) {
				final TableField targetField = targetFields.get(i);

				if (targetField.getDataType() == GOTDataType.Date ||
					targetField.getDataType() == GOTDataType.Time ||
					targetField.getDataType() == GOTDataType.DateTime) {
					final TableField sourceField = sourceTable.getTableFieldById(targetField.getFieldId());
					// A field new in the target always gets changeColumn once its column has no
					// NULLs, even when the target allows null.
					if (sourceField == null ||
						(!targetField.isAllowNull() &&
						targetField.isAllowNull() != sourceField.isAllowNull())) {
						// Table and column names are placed into the SQL text as they are, with no
						// quoting.
						final String sql = String.format("SELECT COUNT(*) FROM %s WHERE %s IS NULL",
								targetTable.getDBTableName(), targetField.getDBFieldName());
						// 仅当字段中不存在NULL值时才调整
						if (!(boolean)database.query(sql, rs -> {
							// The callback returns true when at least one NULL row exists; an
							// empty result counts as none.
							if (rs.next()) {
								if (rs.getInt(1) > 0) {
									return true;
								}
							}
							return false;
						})) {
							database.changeColumn(targetField);
						} else {
							log.warn(String.format(
								"由于数据库%s表%s字段已存在值等于NULL的数据，，" +
								" 导致无法调整字段为不允许NULL值，考虑整体结构变更，此调整项已自动跳过",
									targetTable.getGOTTableName(),
									targetField.getGOTFieldName()));
						}
					}
				}
			}
		}
	}

	/**
	 * Recreates, after all column changes and after hooks, the indexes that changeIndexsPre
	 * dropped, using the same change test, and creates indexes that are new in the target. Before
	 * each recreate, it checks that the source index, placed under the target table name, no
	 * longer exists. If it does, the run aborts, so the earlier drop is confirmed before the
	 * target index is created.
	 */
	private void changeIndexs(final Collection<String> tables,
							  final Collection<Table> sourceTables,
							  final Collection<Table> targetTables,
							  final Database database,
							  final ProgressMonitor monitor) {

		for (final String tableId : tables) {
			log.debug("changeIndexs " + tableId);
			final Table sourceTable = searchTableForId(tableId, sourceTables);
			final Table targetTable = searchTableForId(tableId, targetTables);

			if (sourceTable != null && targetTable != null) {
				final List<TableIndex> sourceIndexs = sourceTable.getTableIndexs();
				for (final TableIndex sourceIndex : sourceIndexs) {
					final TableIndex targetIndex = targetTable.getTableIndexById(sourceIndex.getIndexId());
					if (targetIndex == null) {
						continue;
					}
					// This repeats the test in changeIndexsPre, so exactly the indexes dropped
					// there are recreated here.
					boolean indexChange = false;
					if (!sourceIndex.getIndexName().equals(targetIndex.getIndexName())) {
						indexChange = true;
					} else if (sourceIndex.isUnique() != targetIndex.isUnique()) {
						indexChange = true;
					} else {
						if (sourceIndex.getIndexFields().size() == targetIndex.getIndexFields().size()) {
							final List<String> sourceIndexColumns = sourceIndex.getIndexFields();
							final List<String> targetIndexColumns = targetIndex.getIndexFields();
							for (int i = 0; i < sourceIndexColumns.size(); i++) {
								final String sourceIndexColumnName = sourceIndexColumns.get(i);
								final String targetIndexColumnName = targetIndexColumns.get(i);

								if (sourceIndexColumnName.contains("_") && sourceIndex.getArrayItem(sourceIndexColumnName) != null) { // 维度项
									if (targetIndexColumnName.contains("_") && targetIndex.getArrayItem(targetIndexColumnName) != null) { // 维度项
										final TableField sourceField = sourceTable
												.getTableFieldByName(
														sourceIndexColumnName
																.substring(
																		0,
																		sourceIndexColumnName
																				.lastIndexOf("_")),
														database.isIdentifierCS());
										final TableField targetField = targetTable
												.getTableFieldByName(
														targetIndexColumnName
																.substring(
																		0,
																		targetIndexColumnName
																				.lastIndexOf("_")),
														database.isIdentifierCS());

										if (!sourceField.getFieldId().equals(targetField.getFieldId())) {
											indexChange = true;
											break;
										}
										final ArrayItem sourceArrayItem = sourceField
												.getArrayItemByName(sourceIndexColumnName
														.substring(sourceIndexColumnName
																.lastIndexOf("_") + 1));
										final ArrayItem targetArrayItem = targetField
												.getArrayItemByName(targetIndexColumnName
														.substring(targetIndexColumnName
																.lastIndexOf("_") + 1));

										if (!sourceArrayItem.getItemId().equals(targetArrayItem.getItemId())) {
											indexChange = true;
											break;
										}
									} else {
										indexChange = true;
										break;
									}
								} else {
									final TableField sourceField = sourceTable
											.getTableFieldByName(
													sourceIndexColumnName,
													database
															.isIdentifierCS());

									if (targetIndex.getArrayItem(targetIndexColumnName) != null) {
										indexChange = true;
										break;
									}
									final TableField targetField = targetTable.getTableFieldByName(targetIndexColumnName, database.isIdentifierCS());

									if (!sourceField.getFieldId().equals(targetField.getFieldId())) {
										indexChange = true;
										break;
									}
								}
							}
						} else {
							indexChange = true;
						}
					}

					if (indexChange) {
						// The clone keeps the source index's name but carries the target table
						// name, so exitIndex looks for the old index under the table's current
						// name after renames.
						final TableIndex index = sourceIndex.clone();

						index.setTableName(targetTable.getTableName());
						if (database.exitIndex(index)) {
							throw new ERPException(ERPExceptionType.ERROR,
									String.format(
										"数据库【%s】表【%s】索引新增失败，索引已存在",
												targetTable.getTableName(),
												targetIndex.getIndexName()));
						}
						database.createIndex(targetIndex);
						monitor.onWorked(tableId,
										sourceTable.getTableName(),
										String.format("【%s】表【%s】索引调整",
														targetTable.getTableName(),
														targetIndex.getIndexName()));

					}
				}

				final List<TableIndex> targetIndexs = targetTable.getTableIndexs();
				for (final TableIndex targetIndex : targetIndexs) {
					// Indexes with no source counterpart by id are new and are created once the
					// columns have their final shape.
					if (sourceTable.getTableIndexById(targetIndex.getIndexId()) == null) {
						database.createIndex(targetIndex);
						monitor.onWorked(tableId,
						sourceTable.getTableName(),
										String.format("【%s】表新增【%s】索引",
														targetTable.getTableName(),
														targetIndex.getIndexName()));
					}
				}
			}
		}
	}

	/**
	 * Linear scan that returns the first table with this id, or null. Ids are compared
	 * case-sensitively.
	 */
	private Table searchTableForId(final String tableId,
			final Collection<Table> tables) {
		for (final Table table : tables) {
			if (table.getTableId().equals(tableId)) {
				return table;
			}
		}
		return null;
	}

	/**
	 * Same scan by logical table name, also case-sensitive, returning the first match or null.
	 */
	private Table searchTableForName(final String tableName,
			final Collection<Table> tables) {
		for (final Table table : tables) {
			if (table.getTableName().equals(tableName)) {
				return table;
			}
		}
		return null;
	}
}
