/*
 * Reads CA certificates, attribute certificates and CRLs from LDAP directories over JNDI. Static
 * timeout and retry settings are copied into an environment table when buildLDAPEnv runs, so they
 * must be set before the table is built. An instance holds that table and one DirContext, which
 * open() creates and close() releases. Public getters build a filter and SearchControls, run them
 * through the private search, which waits on a worker thread for at most searchTimeOut seconds,
 * and then pick binary attribute values out of the returned Attributes. Static helpers pair host
 * and port lists and reorder them so the server that connected fastest comes first.
 */
package com.talvevo.util;

import com.talvevo.attr.JMConfig;
import com.talvevo.attr.JitAcComp;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.naming.CannotProceedException;
import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.InsufficientResourcesException;
import javax.naming.InterruptedNamingException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NoInitialContextException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import jit.pms.CertificateStore.AttrCertAndInfo;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class LDAPReader
{
  private static Logger autoTaskLogger = null;
  private static SimpleDateFormat sdf;
  /**
   * If the autoTaskLogger has no appenders attached yet, JMConfig.configLog4J is called and the
   * logger is fetched again before any method logs.
   */
  static
  {
    autoTaskLogger = Logger.getLogger("autoTaskLogger");
    if (!autoTaskLogger.getAllAppenders().hasMoreElements())
    {
      JMConfig.configLog4J();
      autoTaskLogger = Logger.getLogger("autoTaskLogger");
    }
    sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
  }

  /**
   * Seconds; buildLDAPEnv turns 15 into the "15000" millisecond connect timeout, so a change only
   * affects tables built afterwards.
   */
  private static int connTimeOut = 15; // 业务分机设置的连接时间
  /**
   * Seconds; used both as the socket read timeout in buildLDAPEnv and as the SearchControls time
   * limit in the CA lookups, where 120 becomes 120000 ms.
   */
  private static int readTimeOut = 120; // 最大的超时时间单位秒
  /**
   * Kept as a string because it is put into the environment table unchanged.
   */
  private static String retryTimes = "3";
  /**
   * Null until open() succeeds and set back to null when it fails; every search method returns
   * null while it is null.
   */
  private DirContext dirContext = null;
  private Hashtable ldapEnv = null;
  /**
   * Seconds the calling thread waits for a search or probe on the worker thread; 600 gives a
   * 600000 ms wait.
   */
  private static int searchTimeOut = 600; // 业务分机设置的查询时间

  public static int getSearchTimeOut()
  {
    return searchTimeOut;
  }

  public static void setSearchTimeOut(String searchTimeOut)
  {
    // A non-numeric value throws NumberFormatException here, unlike setTimeOutParam, which ignores
    // bad numbers.
    LDAPReader.searchTimeOut = Integer.parseInt(searchTimeOut);
  }

  public LDAPReader()
  {
  }

  public LDAPReader(Hashtable ldapEnv)
  {
    // The table is used as given, so it must list attributeCertificateAttribute as binary for the
    // byte[] casts in the attribute certificate getters to work.
    this.ldapEnv = ldapEnv;
  }

  public LDAPReader(String ip, String port)
  {
    // The current timeout values are copied into the table now; later calls to setTimeOutParam do
    // not change it.
    ldapEnv = buildLDAPEnv(ip, port);
  }

  public void setLDAPEnv(String ip, String port)
  {
    ldapEnv = buildLDAPEnv(ip, port);
  }

  public void setLDAPEnv(Object obj)
  {
    // obj must be a String[] of at least two elements, host then port, as buildLDAPList produces;
    // anything else throws ClassCastException.
    String[] tmpA = (String[]) obj;
    ldapEnv = buildLDAPEnv(tmpA[0], tmpA[1]);
  }

  public void setLDAPEnv(Hashtable ldapEnv)
  {
    this.ldapEnv = ldapEnv;
  }

  /**
   * 字符串分割
   * 
   * @param str
   *          String 被分割字符串
   * @param delim
   *          String 分隔符
   * @return String[] 分割结果数
   */
  public static String[] strSplit(String str, String delim)
  {
    if (str == null)
    {
      return null;
    }
    // Each character of delim is a separator and empty tokens are skipped, so "a,,b" split on ","
    // gives {"a","b"} and "" gives a zero-length array.
    StringTokenizer st = new StringTokenizer(str, delim);
    int len = st.countTokens();
    String[] a = new String[len];
    for (int i = 0; i < len; i++)
    {
      a[i] = st.nextToken();
    }
    return a;
  }

  public static void setTimeOutParam(String connTimeOut, String readTimeOut, String retryTimes)
  {
    // Each number is parsed on its own; an unparsable value leaves that setting as it was.
    try
    {
      LDAPReader.connTimeOut = Integer.parseInt(connTimeOut);
    }
    catch (Exception e)
    {
      // Nothing
    }
    try
    {
      LDAPReader.readTimeOut = Integer.parseInt(readTimeOut);
    }
    catch (Exception e)
    {
      // Nothing
    }
    // Stored without checks; a null here makes the later Hashtable.put in buildLDAPEnv throw
    // NullPointerException, since Hashtable rejects null values.
    LDAPReader.retryTimes = retryTimes;
  }

  /**
   * 生成LDAP连接属性
   * 
   * @param ip
   *          String LDAP服务器地址
   * @param port
   * @return Hashtable
   */
  public static Hashtable buildLDAPEnv(String ip, String port)
  {
    Hashtable env = new Hashtable();
    env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
    env.put(Context.PROVIDER_URL, "ldap://" + ip + ":" + port);
    env.put(Context.SECURITY_AUTHENTICATION, "simple");
    // Referrals returned by the server are followed automatically instead of being reported to the
    // caller.
    env.put(Context.REFERRAL, "follow");
    // 设置LDAP连接超时时间与查询超时时间（毫秒）
    env.put("com.sun.jndi.ldap.connect.timeout", connTimeOut * 1000 + "");
    // After the connection is up, a read that gets no reply within this many milliseconds fails
    // with a NamingException.
    env.put("com.sun.jndi.ldap.read.timeout", readTimeOut * 1000 + "");
    env.put("com.sun.jndi.dns.timeout.retries", retryTimes);
    // Makes JNDI return this attribute as byte[] instead of String, which the casts in getGARoleAC
    // and getGAPrivilegeAC rely on.
    env.put("java.naming.ldap.attributes.binary", "attributeCertificateAttribute");
    return env;
  }

  /**
   * 生成测试LDAP连接属性
   * 
   * @param ip
   *          String LDAP服务器地址
   * @param port
   * @return Hashtable
   */
  public static Hashtable buildTestConnEnv(String ip, String port)
  {
    // Only a 500 ms connect timeout is set, with no read timeout or binary attribute list, since
    // getOptLDAPList only checks that a context can be created.
    Hashtable env = new Hashtable();
    env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
    env.put(Context.PROVIDER_URL, "ldap://" + ip + ":" + port);
    env.put(Context.SECURITY_AUTHENTICATION, "simple");
    // LDAP连接超时时间为500毫秒
    env.put("com.sun.jndi.ldap.connect.timeout", "500");
    return env;
  }

  public void open()
  {
    try
    {
      dirContext = new InitialDirContext(ldapEnv);
    }
    catch (NamingException e)
    {
      // Cleared so later searches see null and return at once instead of using a context that was
      // never built.
      dirContext = null;
      autoTaskLogger.error("连接LDAP[" + ldapEnv.get(Context.PROVIDER_URL) + "]时发生错误：" + e);
    }
  }

  public void close()
  {
    try
    {
      // Does nothing when open() never succeeded.
      if (dirContext != null)
      {
        dirContext.close();
      }
    }
    catch (NamingException e)
    {
      autoTaskLogger.error("断开LDAP连接时发生错误：" + e);
    }
  }

  /**
   * 根据查询条件获取结果集对象
   * 
   * @param baseDN
   *          String 查询起始点
   * @param filter
   *          String LDAP过滤条件
   * @param searchControls
   *          SearchControls 查询参数
   * @return List
   */
  private List searchNodeName(String baseDN, String filter, SearchControls searchControls)
  {
    // Unlike search, this runs on the calling thread with no worker-thread time limit; only the
    // SearchControls time limit and the read timeout apply.
    if (dirContext == null)
      return null;
    long start = System.currentTimeMillis();
    NamingEnumeration neResults = null;
    try
    {
      // The third argument is the filter-arguments array; null is fine because the filters passed
      // here contain no {n} placeholders.
      neResults = dirContext.search(baseDN, filter, null, searchControls);
    }
    catch (Exception e)
    {
      StringWriter sw = new StringWriter();
      e.printStackTrace(new PrintWriter(sw));
      autoTaskLogger.error("异常堆栈:\r\n" + sw.toString());
      String eInfo = e.toString();
      // A referral failure is recognised by its class name in the exception text and returns null
      // like the other cases.
      if (eInfo.indexOf("LdapReferralException") != -1)
      {
        autoTaskLogger.warn("目录服务器引用异常(连接异常)" + e);
        return null;
      }
      // Every catch branch returns null, so callers can tell a failed search (null) from one with
      // no matches (an empty Vector).
      if (e instanceof CannotProceedException || e instanceof CommunicationException || e instanceof InsufficientResourcesException || e instanceof InterruptedNamingException || e instanceof NoInitialContextException)
      {
        autoTaskLogger.warn("执行LDAP查询过滤时出现已知异常：" + e);
        return null;
      }
      autoTaskLogger.error("执行LDAP查询过滤时出现未知异常" + eInfo);
      return null;
    }
    autoTaskLogger.debug("执行LDAP查询过滤完毕，耗时[" + (System.currentTimeMillis() - start) + "]毫秒");
    Vector nodeNameList = new Vector();
    try
    {
      SearchResult sSearchRel = null;
      while (neResults != null && neResults.hasMore())
      {
        sSearchRel = (SearchResult) neResults.next();
        // getName is relative to baseDN, so the full DN is rebuilt by appending the upper-cased
        // base: entry "cn=CA1" under "o=org" gives "cn=CA1,O=ORG".
        nodeNameList.add(sSearchRel.getName() + "," + baseDN.toUpperCase());
      }
      return nodeNameList;
    }
    catch (Exception e)
    {
      StringWriter sw = new StringWriter();
      e.printStackTrace(new PrintWriter(sw));
      autoTaskLogger.error("异常堆栈:\r\n" + sw.toString());
      if (e instanceof CannotProceedException || e instanceof CommunicationException || e instanceof InsufficientResourcesException || e instanceof InterruptedNamingException || e instanceof NoInitialContextException)
      {
        autoTaskLogger.warn("解析从LDAP查询过滤到的结果集时出现已知异常：" + e);
        return null;
      }
      autoTaskLogger.error("解析从LDAP查询过滤到的结果集时出现未知异常" + e);
    }
    // Reached after an unrecognised failure while reading results; whatever was collected so far
    // is discarded.
    return null;
  }

  /**
   * 根据查询条件获取结果集对象
   * 
   * @param baseDN
   *          String 查询起始点
   * @param filter
   *          String LDAP过滤条件
   * @param attrs
   *          String[] 限定返回的属性
   * @param searchControls
   *          SearchControls 查询参数
   * @return Vector 结果集对象列表
   */
  private Vector search(final String baseDN, final String filter, final String[] attrs, final SearchControls searchControls)
  {
    if (dirContext == null)
      return null;
    long start = System.currentTimeMillis();
    NamingEnumeration neResults = null;
    // 执行超时机制
    ExecutorService executor = Executors.newSingleThreadExecutor();
    FutureTask<NamingEnumeration> future = new FutureTask<NamingEnumeration>(new Callable<NamingEnumeration>()
    {// 使用Callable接口作为构造参数
          public NamingEnumeration call()
          {
            NamingEnumeration neResults = null;
            try
            {
              // attrs goes into the filter-arguments position; the attributes the server returns
              // are set only by searchControls.
              neResults = dirContext.search(baseDN, filter, attrs, searchControls);
              return neResults;
            }
            catch (Exception e)
            {
              // cancel(true) below interrupts this thread; when JNDI reports that as
              // InterruptedNamingException it ends up here and returns null.
              if (e instanceof InterruptedNamingException)
              {// 执行中断会执行到这里
                autoTaskLogger.warn("查询超时进行了中断异常处理：" + e);
                return null;
              }
              String eInfo = e.toString();
              if (eInfo.indexOf("LdapReferralException") != -1)
              {
                autoTaskLogger.warn("目录服务器引用异常(连接异常)" + e);
                return null;
              }
              if (e instanceof CannotProceedException || e instanceof CommunicationException || e instanceof InsufficientResourcesException || e instanceof InterruptedNamingException || e instanceof NoInitialContextException)
              {
                autoTaskLogger.warn("执行LDAP查询过滤时出现已知异常：" + e);
                return null;
              }
              autoTaskLogger.error("执行LDAP查询过滤时出现未知异常" + eInfo);
            }
            return null;
          }
        });
    executor.execute(future);
    try
    {
      // On timeout, interruption or failure neResults stays null, so the method returns an empty
      // Vector rather than null, and callers treat that as no match.
      neResults = future.get(searchTimeOut * 1000, TimeUnit.MILLISECONDS);// 取得结果，超时时间为searchTimeOut秒
    }
    catch (InterruptedException e)
    {
      future.cancel(true);
    }
    catch (java.util.concurrent.ExecutionException e)
    {
      future.cancel(true);
    }
    catch (java.util.concurrent.TimeoutException e)
    {
      autoTaskLogger.error("查询超时进行了中断异常处理，查询的超时时间为" + searchTimeOut + "秒钟");
      future.cancel(true);
    }
    finally
    {
      // shutdown does not wait for the worker; it only lets the thread end once the task returns.
      executor.shutdown();
    }
    autoTaskLogger.debug("执行LDAP查询过滤完毕，耗时[" + (System.currentTimeMillis() - start) + "]毫秒");
    start = System.currentTimeMillis();
    Vector objectList = new Vector();
    try
    {
      SearchResult sSearchRel = null;
      while (neResults != null && neResults.hasMore())
      {
        sSearchRel = (SearchResult) neResults.next();
        // Only each entry's Attributes are kept, in the order the enumeration yields them; entry
        // names are dropped.
        objectList.add(sSearchRel.getAttributes());
      }
    }
    catch (Exception e)
    {
      if (e instanceof CannotProceedException || e instanceof CommunicationException || e instanceof InsufficientResourcesException || e instanceof InterruptedNamingException || e instanceof NoInitialContextException)
      {
        autoTaskLogger.warn("解析从LDAP查询过滤到的结果集时出现已知异常：" + e);
        return null;
      }
      autoTaskLogger.error("解析从LDAP查询过滤到的结果集时出现未知异常" + e);
      return null;
    }
    if (objectList.isEmpty())
    {
      String tmpAtts = "";
      if (attrs != null)
        for (int i = 0; i < attrs.length; i++)
        {
          // Builds a readable list for the warning, e.g. {"a","b"} gives "a,b," with a trailing
          // comma.
          tmpAtts = tmpAtts + attrs[i] + ",";
        }
      autoTaskLogger.warn("未能提取到指定的属性[" + tmpAtts + "]，请检查过滤条件[" + filter + "]");
    }
    autoTaskLogger.debug("解析结果集完毕，耗时[" + (System.currentTimeMillis() - start) + "]毫秒");
    return objectList;
  }

  /**
   * 根据查询条件获取结果集对象 限定属性返回 查询范围为整个子树
   * 
   * @param baseDN
   *          String 查询起始点
   * @param filter
   *          String LDAP过滤条件
   * @param attrs
   *          String[] 限定返回的属性
   * @return Vector 结果集对象列表
   */
  private Vector search(String baseDN, String filter, String[] attrs)
  {
    SearchControls searchControls = new SearchControls();
    // Only the scope is set here, so unlike the public getters this overload does not restrict the
    // returned attributes through searchControls.
    searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE); // 查询整个子树
    return search(baseDN, filter, attrs, searchControls);
  }

  /**
   * 获取GA角色属性证书
   * 
   * @param baseDN
   *          String
   * @return List
   */
  public List getGARoleAC(String baseDN)
  {
    // Matches x509AC entries anywhere under baseDN whose holder serial number equals either of two
    // fixed values.
    String filter = "(&(objectClass=x509AC)" + "(|(x509acHolderPKCSerialNumber=13579BDF02468ACE13579BDF02468ACE000)" + "(x509acHolderPKCSerialNumber=13579BDF02468ACE13579BFD02468ACE000)))";
    String[] attrs = { "attributeCertificateAttribute", "x509acHolderPKCSerialNumber" };
    SearchControls searchControls = new SearchControls();
    searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE); // 查询整个子树
    searchControls.setReturningAttributes(attrs);
    Vector result = search(baseDN, filter, attrs, searchControls);
    // Null means the search failed or no context was open; an empty list means nothing matched or
    // no entry had a certificate.
    if (result == null)
      return null;
    int size = result.size();
    Attributes atts = null;
    Attribute att = null;
    List acList = new Vector();
    byte[] certCode = null;
    for (int i = 0; i < size; i++)
    {
      atts = (Attributes) result.get(i);
      att = atts.get("attributeCertificateAttribute");
      if (att == null)
        continue;
      try
      {
        // Only the first value is taken, and the byte[] cast needs the attribute declared binary
        // in ldapEnv, as buildLDAPEnv does.
        certCode = (byte[]) att.get(0);
      }
      catch (NamingException e)
      {
        autoTaskLogger.error("提取属性证书内容时发生错误:" + e);
        continue;
      }
      if (certCode != null)
      {
        acList.add(certCode);
      }
    }
    return acList;
  }

  /**
   * 获取GA的特权属性证书
   * 
   * @param baseDN
   *          String
   * @return List
   */
  public List getGAPrivilegeAC(String baseDN, String filterValues)
  {
    String filter = "(|";
    int i;
    int iSignal = 0;
    JitAcComp tmpaccomp = new JitAcComp();
    // Values are split on JitAcComp's strsplitsignal; filterValues must not be null, since a null
    // array would fail at tmpA.length.
    String[] tmpA = strSplit(filterValues, tmpaccomp.strsplitsignal);
    for (i = 0; i < tmpA.length; i++)
    {
      // 含"CN="的值按持有者DN过滤，否则按持有者证书序列号过滤
      if (tmpA[i].toUpperCase().indexOf("CN=") == -1)
      {
        // Values are escaped before being put into the filter, so "ab*" becomes "ab\2a" and
        // matches only literally.
        filter = filter + "(x509acHolderPKCSerialNumber=" + escapeFilterValue(tmpA[i]) + ")";
      }
      else
      {
        filter = filter + "(x509acHolderDN=" + escapeFilterValue(tmpA[i]) + ")";
        // Once any value is a DN, iSignal stays 1 and the holder DN becomes the info attribute for
        // every entry, so entries that matched only by serial number lack it and are skipped
        // below.
        iSignal = 1;
      }
    }
    // Values "01AB" and "CN=u1" give
    // "(|(x509acHolderPKCSerialNumber=01AB)(x509acHolderDN=CN=u1))"; an empty value string gives
    // "(|)".
    filter = filter + ")";

    String[] attrs = new String[2];
    attrs[0] = "attributeCertificateAttribute";
    if (iSignal > 0)
      attrs[1] = "x509acHolderDN";
    else
      attrs[1] = "x509acHolderPKCSerialNumber";
    SearchControls searchControls = new SearchControls();
    searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE); // 查询整个子树
    searchControls.setReturningAttributes(attrs);
    Vector result = search(baseDN, filter, attrs, searchControls);
    if (result == null)
      return null;
    List acList = new Vector();
    byte[] certCode = null;

    int len = result.size();
    for (i = 0; i < len; i++)
    {
      Attributes atts = (Attributes) result.get(i);
      Attribute certAtt = atts.get("attributeCertificateAttribute");
      Attribute snAtt;
      if (iSignal > 0)
        snAtt = atts.get("x509acHolderDN");
      else
        snAtt = atts.get("x509acHolderPKCSerialNumber");
      // An entry is kept only when it has both the certificate and the chosen info attribute.
      if ((certAtt != null) && (snAtt != null))
      {
        try
        {
          certCode = (byte[]) certAtt.get();
          AttrCertAndInfo acInfo = new AttrCertAndInfo();
          if (certCode != null)
          {
            acInfo.setCert(certCode);
            // The info value is cast to String, which holds because only
            // attributeCertificateAttribute is declared binary.
            acInfo.setInfo((String) snAtt.get());
          }
          // If the certificate value is null, an AttrCertAndInfo with neither field set is still
          // added.
          acList.add(acInfo);
        }
        catch (NamingException e)
        {
          // The failing entry is logged and left out; the loop carries on with the rest.
          autoTaskLogger.error("提取权限属性证书内容时发生错误:" + e);
        }
      }
    }
    return acList;
  }

  /**
   * 按RFC 4515转义LDAP过滤条件中的值
   * 
   * @param value
   *          String
   * @return String
   */
  private static String escapeFilterValue(String value)
  {
    // One pass over the value; each special character becomes a backslash and two hex digits, so
    // "a*b(c)" gives "a\2ab\28c\29", and all other characters, non-ASCII included, are copied
    // unchanged.
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < value.length(); i++)
    {
      char c = value.charAt(i);
      switch (c)
      {
        case '\\':
          sb.append("\\5c");
          break;
        case '*':
          sb.append("\\2a");
          break;
        case '(':
          sb.append("\\28");
          break;
        case ')':
          sb.append("\\29");
          break;
        case '\0':
          sb.append("\\00");
          break;
        default:
          sb.append(c);
      }
    }
    return sb.toString();
  }

  /**
   * 获取下属CA证书DN列表
   * 
   * @param baseDN
   *          String
   * @return List
   */
  private List getCADNList(String baseDN)
  {
    // Matches jitca entries whose jitcertpos is 0 anywhere under baseDN; only their names are
    // needed.
    String filter = "(&(jitcertpos=0)(objectClass=jitca))";
    String[] attrs = null;
    SearchControls searchControls = new SearchControls();
    searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE); // 查询整个子树
    searchControls.setTimeLimit(readTimeOut * 1000);
    // A null returning-attributes array asks the server for all attributes, though searchNodeName
    // keeps only the names.
    searchControls.setReturningAttributes(attrs);
    return searchNodeName(baseDN, filter, searchControls);
  }

  /**
   * 根据DN列表获取证书Hashtable
   * 
   * @param dnList
   *          List
   * @return Map
   */
  private Map getCAMap(List dnList)
  {
    // Returns null rather than an empty map when there are no DNs to fetch.
    if (dnList == null || dnList.isEmpty())
      return null;
    Map certMap = new Hashtable();
    String tmpDN = "";
    X509Certificate tmpCert = null;
    int len = dnList.size();
    for (int i = 0; i < len; i++)
    {
      tmpDN = dnList.get(i).toString();
      autoTaskLogger.debug("正在查询下载根证[" + tmpDN + "]...");
      // Each DN is a separate object-scope search through getCACert, each with its own
      // worker-thread timeout.
      tmpCert = getCACert(tmpDN);
      if (tmpCert != null)
      {
        // Keyed by the certificate's subject DN, not the directory DN; two certificates with the
        // same subject keep the later one.
        certMap.put(tmpCert.getSubjectDN().getName(), tmpCert);
        autoTaskLogger.debug("根证[" + tmpDN + "]被正确下载！");
      }
      else
      {
        autoTaskLogger.warn("未下载到根证[" + tmpDN + "]!");
      }
    }
    return certMap;
  }

  /**
   * 获取CA证书
   * 
   * @param baseDN
   *          String
   * @return X509Certificate
   */
  public X509Certificate getCACert(String baseDN)
  {
    String filter = "(objectClass=jitca)";
    // The ";binary" option in the attribute name makes JNDI return the value as byte[].
    String[] attrs =
    { "cACertificate;binary" }; // 特别注意 证书字段带有二进制标识
    SearchControls searchControls = new SearchControls();
    // Only the entry at baseDN itself is read, and only if its objectClass is jitca.
    searchControls.setSearchScope(SearchControls.OBJECT_SCOPE); // 指定范围只有本级
    searchControls.setTimeLimit(readTimeOut * 1000);
    searchControls.setReturningAttributes(attrs);
    Vector result = search(baseDN, filter, attrs, searchControls);
    if ((result == null) || (result.isEmpty()))
      return null;
    // Only the first entry and first value are used; object scope yields at most one entry.
    Attributes atts = (Attributes) result.get(0);
    Attribute att = atts.get("cACertificate;binary");
    if (att == null)
      return null;
    byte[] certContent = null;
    try
    {
      certContent = (byte[]) att.get(0);
    }
    catch (NamingException e)
    {
      autoTaskLogger.error("提取证书编码时发生错误:" + e);
      certContent = null;
    }
    // Null bytes give null without calling PKIKit.getX509Cert.
    return certContent != null ? PKIKit.getX509Cert(certContent) : null;
  }

  /**
   * 获取下属CA证书
   * 
   * @param baseDN
   *          String
   * @return Map
   */
  public Map getChildCAList(String baseDN)
  {
    String filter = "(objectClass=jitca)";
    String[] attrs =
    { "cACertificate;binary" }; // 特别注意 证书字段带有二进制标识
    SearchControls searchControls = new SearchControls();
    // Subtree scope includes the base entry itself, so a CA at baseDN is returned along with those
    // below it.
    searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE); // 查询整个子树
    searchControls.setTimeLimit(readTimeOut * 1000);
    searchControls.setReturningAttributes(attrs);
    Vector result = search(baseDN, filter, attrs, searchControls);
    // Null only when the search failed; an empty map means no entry gave a parsable certificate.
    if (result == null)
      return null;
    Map certMap = new HashMap();
    int size = result.size();
    Attributes atts = null;
    Attribute att = null;
    X509Certificate tmpCert = null;
    String certDN = null;
    for (int i = 0; i < size; i++)
    {
      atts = (Attributes) result.get(i);
      att = atts.get("cACertificate;binary");
      if (att == null)
        continue;
      byte[] certContent = null;
      try
      {
        certContent = (byte[]) att.get(0);
      }
      catch (NamingException e)
      {
        // certContent stays null, so this entry is skipped below.
        autoTaskLogger.error("提取属性内容时发生错误:" + e);
      }
      tmpCert = (certContent != null) ? PKIKit.getX509Cert(certContent) : null;
      if (tmpCert != null)
      {
        certDN = tmpCert.getSubjectDN().getName();
        // Keyed by subject DN; a later certificate with the same subject replaces the earlier one.
        certMap.put(certDN, tmpCert);
      }
    }
    return certMap;
  }

  /**
   * 获取指定目录下CRL列表
   * 
   * @param baseDN
   *          String
   * @return byte[]
   */
  public byte[] getCRLCode(String baseDN)
  {
    // Looks one level below the base for cRLDistributionPoint entries named crl.
    String filter = "(&(objectClass=cRLDistributionPoint)(CN=crl))";
    String[] attrs =
    { "certificateRevocationList;binary" };
    SearchControls searchControls = new SearchControls();
    searchControls.setSearchScope(SearchControls.ONELEVEL_SCOPE); // 只查询下一级
    String tempSN = baseDN;
    // 以"C=CN"开头的DN倒序排列各分量
    if (tempSN.toUpperCase().startsWith("C=CN"))
    {
      // Splits on every comma, so a comma escaped inside a value would be split as well.
      String[] DNS = tempSN.split(",");
      String userdn = "";
      for (int i = DNS.length - 1; i >= 1; i--)
      {
        userdn += DNS[i] + ",";
      }
      // "C=CN,O=Org,OU=Unit" splits into three parts; i runs 2 then 1, giving "OU=Unit,O=Org,"
      // plus "C=CN", which is "OU=Unit,O=Org,C=CN".
      tempSN = userdn + DNS[0];
    }
    Vector result = search(tempSN, filter, attrs, searchControls);
    if ((result == null) || (result.isEmpty()))
      return null;
    // When several CRL entries match, the last one enumerated is used.
    Attributes atts = (Attributes) result.lastElement();
    Attribute att = atts.get("certificateRevocationList;binary");
    if (att == null)
      return null;
    byte[] crlContent = null;
    try
    {
      crlContent = (byte[]) att.get(0);
    }
    catch (NamingException e)
    {
      autoTaskLogger.error("提取CRL内容时发生错误：" + e);
      crlContent = null;
    }
    return crlContent;
  }

  /**
   * 组合LDAP连接参数列表
   * 
   * @param ipList
   *          String
   * @param portList
   *          String
   * @return List
   */
  public static List buildLDAPList(String ipList, String portList)
  {
    // Empty or null input gives an empty list, never null.
    if ((ipList == null) || (ipList.equals("")) || (portList == null) || (portList.equals("")))
      return new Vector();
    List list = new Vector();
    // IPs and ports are paired by position, and extra entries in the longer list are dropped:
    // "a,b,c" with "389,390" gives two pairs.
    if (ipList.indexOf(',') != -1)
    {
      String[] ipA = strSplit(ipList, ",");
      String[] portA = strSplit(portList, ",");
      int i = 0;
      int len = Math.min(ipA.length, portA.length);
      while (i < len)
      {
        // Each element is a String[] of host then port, the shape setLDAPEnv(Object) and
        // getOptLDAPList expect.
        list.add(new String[] { ipA[i], portA[i] });
        i++;
      }
    }
    else
    {
      // With a single host the whole port string is used, so "h" with "389,390" gives the port
      // "389,390".
      list.add(new String[] { ipList, portList });
    }
    return list;
  }

  /**
   * 根据LDAP参考列表探测后返回排序好的最优目录，没有则不排序
   * 
   * @param ldapList
   *          List
   * @return List
   */
  @SuppressWarnings("unchecked")
  public static List getOptLDAPList(List ldapList)
  {
    // ldapList must not be null; an empty list returns a new empty list.
    int len = ldapList.size();
    if (len == 0)
      return new Vector();
    int i = 0;
    int minIndex = 0;
    long minTime;
    int canConnectNumber = 0;
    // A value of 0 marks a server that could not be reached; other values are connect times in
    // milliseconds.
    long[] connectTime = new long[len];
    for (i = 0; i < len; i++)
    {
      String[] tmpA = (String[]) ldapList.get(i);
      final Hashtable lce = buildTestConnEnv(tmpA[0], tmpA[1]);
      long startTime = System.currentTimeMillis();
      DirContext ctx = null;
      try
      {
        autoTaskLogger.warn("探测最优目录开始!!!");
        // 执行超时机制
        ExecutorService executor = Executors.newSingleThreadExecutor();
        FutureTask<DirContext> future = new FutureTask<DirContext>(new Callable<DirContext>()
        {// 使用Callable接口作为构造参数
              public DirContext call()
              {
                DirContext neResults = null;
                try
                {
                  neResults = new InitialDirContext(lce);
                }
                catch (NamingException e)
                {
                  // 连接失败时返回null
                }
                return neResults;
              }
            });
        executor.execute(future);
        try
        {
          ctx = future.get(searchTimeOut * 1000, TimeUnit.MILLISECONDS);// 取得结果，超时时间为searchTimeOut秒
        }
        catch (InterruptedException e)
        {
          future.cancel(true);
        }
        catch (java.util.concurrent.ExecutionException e)
        {
          future.cancel(true);
        }
        catch (java.util.concurrent.TimeoutException e)
        {
          autoTaskLogger.error("查询超时进行了中断异常处理，查询的超时时间为" + searchTimeOut + "秒钟");
          future.cancel(true);
        }
        finally
        {
          executor.shutdown();
        }

        if (ctx != null)
        {
          long endTime = System.currentTimeMillis();
          // The measured time includes starting the worker thread, not just the LDAP connect.
          connectTime[i] = (endTime - startTime);
          canConnectNumber++;
          // The probe context is closed at once; only the timing is kept.
          ctx.close();
        }
        else
        {
          connectTime[i] = 0;
        }
        autoTaskLogger.warn("探测最优目录结束!!!");
      }
      catch (NamingException e)
      {
        connectTime[i] = 0;
      }
    }

    // 判断是否全不通
    if (canConnectNumber == 0)
    {
      autoTaskLogger.warn("测试LDAP连接速度时发现:所有给定LDAP都无法连接!!!");
    }

    // 获取连接通畅时间最短的服务器
    minTime = connectTime[0];
    // A zero current minimum is always replaced, so times {0, 40, 25} move minIndex 0, then 1,
    // then 2; when all are 0, minIndex ends on the last entry, so {0, 0, 0} puts the last server
    // first.
    for (i = 0; i < len; i++)
      if ((minTime == 0) || ((connectTime[i] != 0) && (minTime > connectTime[i])))
      {
        minIndex = i;
        minTime = connectTime[i];
      }
    // 重新构建连接列表，将最优目录设置到列表第一位
    List newList = new Vector();
    newList.add(ldapList.get(minIndex));
    // The other servers keep their original relative order after the chosen one.
    for (i = 0; i < len; i++)
    {
      if (i != minIndex)
      {
        newList.add(ldapList.get(i));
      }
    }
    return newList;
  }

  private static void initLog4J()
  {
    try
    {
      PropertyConfigurator.configure(System.getProperty("java.home") + File.separator + "log4j.config");
    }
    catch (Exception ex)
    {
      System.out.println("没有找到配置文件，系统使用默认配置...");
      BasicConfigurator.configure();
    }
  }

  public static X509Certificate cvtCert(X509Certificate orgCert)
  {
    X509Certificate desCert = null;
    // orgCert must not be null; its DN is read before the try block.
    String certDN = orgCert.getSubjectDN().toString();
    autoTaskLogger.info("转换前证书DN" + certDN + "]");

    try
    {
      // 证书转换
      ByteArrayInputStream bais = new ByteArrayInputStream(orgCert
          .getEncoded());
      // Re-parsing the DER encoding with the default X.509 CertificateFactory yields a certificate
      // object from that provider regardless of where orgCert came from.
      CertificateFactory cf = CertificateFactory.getInstance("X.509");
      desCert = (X509Certificate) cf.generateCertificate(bais);
      bais.close();
    }
    catch (Exception e)
    {
      autoTaskLogger.info("转换后证书DN 出错");
      // On any encoding or parsing failure the input certificate is returned unchanged, so callers
      // always get a non-null certificate back.
      return orgCert;
    }
    certDN = desCert.getSubjectDN().toString();
    autoTaskLogger.info("转换后证书DN" + certDN + "]");
    return desCert;
  }
}
