/*
 * Builds Database objects from a JDBC URL and credentials, an open Connection, a DataSource, or a
 * data-area XML file under the container directory. Every path ends in createDatabase(DataSource,
 * DatabaseConfig), which opens one connection only to read the URL from its metadata, picks the
 * implementation by URL prefix and wraps the DataSource in a JDBCExecuterImpl. Pools built here
 * are DruidDataSource instances set up by createDataSource, and the data-area path closes its pool
 * when creation fails.
 */
package info.dravedor.got.database;

import com.alibaba.druid.pool.DruidDataSource;

import dravedor.erp.framework.configuration.Configuration;
import dravedor.erp.framework.configuration.ConfigurationFactory;
import dravedor.erp.framework.configuration.ConfigurationSection;
import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.util.FileUtils;

import info.dravedor.got.jdbc.JDBCExecuterImpl;

import java.io.Closeable;
import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Objects;

import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;

public abstract class DatabaseFactory {

	public static Database createDatabase(String url, String username, String password, Collection<String> ignoreReaderRegexs) {
		// An unrecognised URL throws in getDriverClass before any pool is built.
		String driverClass = getDriverClass(url);
		DataSource dataSource = createDataSource(url, username, password, driverClass);
		Database database;
		try {
			database = createDatabase(dataSource, new DatabaseConfigImpl(ignoreReaderRegexs));
		} catch (Exception e) {
			// Closing is tried only for a Closeable source, and close errors are swallowed so the
			// original cause is what gets thrown.
			if(dataSource != null && dataSource instanceof Closeable) {
				try {
					((Closeable) dataSource).close();
				} catch (Exception e2) {
				}
			}
			throw new RuntimeException("创建Database对象错误：" + url, e);
		}
		return database;
	}
	
	public static Database createDatabase(Connection connection, Collection<String> ignoreReaderRegexs) {
		// The true flag makes Spring's SingleConnectionDataSource suppress close calls, so the
		// try-with-resources in createDatabase leaves the caller's connection open.
		return createDatabase(new SingleConnectionDataSource(connection, true),
				new DatabaseConfigImpl(ignoreReaderRegexs));
	}
	
	public static Database createDatabase(DataSource dataSource, DatabaseConfig databaseConfig) {
		Database database = null;
		// A null config becomes an empty one that ignores no tables.
		if(databaseConfig == null) {
			databaseConfig = new DatabaseConfigImpl();
		}
		// The connection is closed again at the end of this block; the implementation later gets
		// its own connections through the executer.
		try(Connection connection = dataSource.getConnection();) {
			String url = connection.getMetaData().getURL();
			if(url.startsWith("jdbc:mysql")) {
				database = new MySQLDatabaseImpl(new JDBCExecuterImpl(dataSource), databaseConfig);
			} else if(url.startsWith("jdbc:sqlserver")) {
				database = new SQLServerDatabaseImpl(new JDBCExecuterImpl(dataSource), databaseConfig);
			} else if(url.startsWith("jdbc:dm://")) {
				database = new DMDatabaseImpl(new JDBCExecuterImpl(dataSource), databaseConfig);
			} else if(url.toLowerCase().startsWith("jdbc:kingbase8:")) {
				database = new Kingbase8DatabaseImpl(new JDBCExecuterImpl(dataSource), databaseConfig);
			} else if(url.toLowerCase().startsWith("jdbc:postgresql:")) {
				database = new PostgreSQLDatabaseImpl(new JDBCExecuterImpl(dataSource), databaseConfig);
			} else {
				// This is a RuntimeException, so it passes the SQLException handler unchanged.
				throw new RuntimeException(String.format("暂不支持的数据库连接【%s】", url));
			}
		} catch (SQLException e) {
			throw new RuntimeException("数据库连接异常!", e);
		}
		return database;
	}
	
	public static Database createDatabaseByDevDataArea(Collection<String> ignoreReaderRegexs) {
		// Reads WEB-INF/config/DataArea.xml under the container directory to pick the data area
		// name.
		File file = new File(((DravedorEnvironment) ObjectContainer.getInstance(DravedorEnvironment.class)).getContainerDir(), 
				"WEB-INF/config/DataArea.xml");
		Configuration conf = ((ConfigurationFactory) ObjectContainer.getInstance(ConfigurationFactory.class))
				.buildConfiguration(file);
		ConfigurationSection generalConf = conf.getSection("general-configuration");
		//获取使用数据账套名称
		String dataArea = generalConf.getProperty("dravedor.framework.data.dev_data_area");
		if(StringUtils.isBlank(dataArea)) {
			// A blank dev data area falls back to the default one; if that is missing too, the
			// null check in createDatabaseFromDataArea throws.
			dataArea = generalConf.getProperty("dravedor.framework.data.default_data_area");
		}
		return createDatabaseFromDataArea(dataArea, ignoreReaderRegexs);
	}
	
	public static Database createDatabaseFromDataArea(String dataArea, Collection<String> ignoreReaderRegexs) {
		return createDatabaseFromDataArea(dataArea, new DatabaseConfigImpl(ignoreReaderRegexs));
	}

	public static Database createDatabaseFromDataArea(String dataArea, DatabaseConfig databaseConfig) {
		Objects.requireNonNull(dataArea, "dataArea账套不允许null。");
		File configuration = new File(((DravedorEnvironment) ObjectContainer.getInstance(DravedorEnvironment.class)).getContainerDir(), 
				"WEB-INF/config/dataArea/dataArea." + dataArea + ".xml");
		if(!configuration.exists()) {
			throw new RuntimeException(String.format("账套【%s】配置文件不存在。", dataArea));
		}
		DataSource dataSource;
		try {
			Document document = FileUtils.readFileToDocument(configuration);
			// Reads the property elements under hibernate-configuration/session-factory by their
			// name attribute; a missing url, username or password element fails here and is
			// rethrown below together with the file path.
			Element sessionFactory = document.getRootElement().element("hibernate-configuration").element("session-factory");
			Element urlProperty = (Element) sessionFactory.selectSingleNode("property[@name='hibernate.connection.url']");
			Element usernameProperty = (Element) sessionFactory.selectSingleNode("property[@name='hibernate.connection.username']");
			Element passwordProperty = (Element) sessionFactory.selectSingleNode("property[@name='hibernate.connection.password']");
			Element driverClassProperty = (Element) sessionFactory.selectSingleNode("property[@name='hibernate.connection.driver_class']");
			String driver_class;
			// Without a driver_class property, the driver is derived from the URL prefix.
			if(driverClassProperty == null) {
				driver_class = getDriverClass(urlProperty.getTextTrim());
			} else {
				driver_class = driverClassProperty.getTextTrim();
			}
			dataSource = createDataSource(urlProperty.getTextTrim(), usernameProperty.getTextTrim(),
					passwordProperty.getTextTrim(), driver_class);
		} catch (Exception e) {
			throw new RuntimeException(String.format("解析账套【%s】配置文件异常【%s】", 
					dataArea, configuration.getAbsolutePath()), e);
		}
		// If creation fails, the pool built just above is closed before the exception is rethrown.
		try {
			return createDatabase(dataSource, databaseConfig);
		} catch (RuntimeException e) {
			((DruidDataSource) dataSource).close();
			throw e;
		}
	}
	
	private static DataSource createDataSource(String url, String username, String password, String driverClass) {
		// Each call builds a new pool. Connections are checked with "select 1" when borrowed, when
		// idle and when returned, and maxActive is twice the processor count, so eight processors
		// give 16 connections.
		DruidDataSource dataSource = new DruidDataSource();
		dataSource.setName("DataSource-GotDatabase");
		dataSource.setUrl(url);
		dataSource.setUsername(username);
		dataSource.setPassword(password);
		dataSource.setDriverClassName(driverClass);
		//Destroy线程会检测连接的间隔时间
    	dataSource.setTimeBetweenEvictionRunsMillis(10000);
    	//连接保持空闲而不被驱逐的最小时间
    	dataSource.setMinEvictableIdleTimeMillis(60000);
    	//连接不管是否空闲，到了这个时间后一定被驱逐
    	dataSource.setMaxEvictableIdleTimeMillis(600000);
    	//校验SQL
    	dataSource.setValidationQuery("select 1");
    	dataSource.setValidationQueryTimeout(5000);
    	//申请连接时执行validationQuery检测连接是否有效, 配置为true,会降低性能
    	dataSource.setTestOnBorrow(true);
    	//申请连接时如果空闲时间大于timeBetweenEvictionRunsMillis, 执行validationQuery检测连接是否有效, 配置为true,会少许降低性能
    	dataSource.setTestWhileIdle(true);
    	//归还连接时执行validationQuery检测连接是否有效
    	dataSource.setTestOnReturn(true);
    	//不回收超时未归还的连接
    	dataSource.setRemoveAbandoned(false);
    	//超时未归还连接的回收时间
    	dataSource.setRemoveAbandonedTimeoutMillis(1800000);
    	//打印回收日志
    	dataSource.setLogAbandoned(true);
    	//初始化连接
    	dataSource.setInitialSize(3);
    	//最大连接数
    	dataSource.setMaxActive(2 * Runtime.getRuntime().availableProcessors());
    	//最大等待时间
    	dataSource.setMaxWait(60000);
		return dataSource;
	}
	
	public static String getDriverClass(String url) {
		String driverClass;
		// Prefixes are tested in order; the first four are case-sensitive, the last two lowercase
		// the URL first, and any other URL throws.
		if(url.startsWith("jdbc:mysql")) {
			driverClass = "com.mysql.cj.jdbc.Driver";
		} else if(url.startsWith("jdbc:sqlserver")) {
			driverClass = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
		} else if(url.startsWith("jdbc:oracle")) {
			driverClass = "oracle.jdbc.driver.OracleDriver";
		} else if(url.startsWith("jdbc:dm://")) {
			driverClass = "dm.jdbc.driver.DmDriver";
		} else if(url.toLowerCase().startsWith("jdbc:kingbase8:")) {
			driverClass = "com.kingbase8.Driver";
		} else if(url.toLowerCase().startsWith("jdbc:postgresql:")) {
			driverClass = "org.postgresql.Driver";
		} else {
			throw new RuntimeException(String.format("无法识别的数据库类型【%s】", url));
		}
		return driverClass;
	}
}
