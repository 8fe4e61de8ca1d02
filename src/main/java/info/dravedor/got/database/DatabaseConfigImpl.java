/*
 * Holds regexes naming tables to skip when reading; ignoreReader reports a table as ignored when
 * its whole name matches any of them, and a blank name is never ignored.
 */
package info.dravedor.got.database;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class DatabaseConfigImpl implements DatabaseConfig {
	/** 排除哪些表格不需要读取，正则表达式 */
	private List<String> ignoreReaderRegexs = new ArrayList<>();
	
	public DatabaseConfigImpl() {
	}
	
	public DatabaseConfigImpl(Collection<String> ignoreReaderRegexs) {
		// A null collection leaves the list empty; otherwise the entries are copied into this
		// object's own list.
		if(ignoreReaderRegexs != null) {
			this.ignoreReaderRegexs.addAll(ignoreReaderRegexs);
		}
	}

	@Override
	public boolean ignoreReader(String tableName) {
		for(String ignoreReaderRegex : ignoreReaderRegexs) {
			if(StringUtils.isNotBlank(tableName)
					&& tableName.matches(ignoreReaderRegex)) {
				return true;
			}
		}
		return false;
	}

	void addIgnoreReaderRegex(String regex) {
		this.ignoreReaderRegexs.add(regex);
	}
}
