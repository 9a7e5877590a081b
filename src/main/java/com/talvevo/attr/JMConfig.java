/*
 * Holds process-wide settings loaded from files under the java.home directory: a properties file,
 * a config path given to BusinessFactory, and the log4j setup. getInstance lazily builds the
 * single instance. Its constructor fills the static extInfoMap of extension OIDs to names, which
 * GenGACode reads, and, when useUms is 1, the two Ums maps. These maps are static and stay empty
 * until getInstance has run once.
 */
package com.talvevo.attr;

import com.talvevo.sdk.BusinessFactory;
import com.talvevo.sdk.exception.BusinessException;
import com.talvevo.util.LDAPReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class JMConfig {
	
    /**
     * Stays empty if the ini file cannot be read, so lookups that take a default then return it.
     */
    private Properties prop = new Properties();
    private static JMConfig instance = null;
    
    private int iExtNum = 4;
    public final static Map extInfoMap = new HashMap();
 
	
	public final static Map UmsRuleAttributeMap = new HashMap();
	
	public final static Map UmsRuleReplaceMap = new HashMap();
    
	
	public static int useUms = 0;
	
	
	static Logger logger = null;
    static{
    	System.out.println("JMConfig static called.");
    	logger = Logger.getLogger("pmsLogger");
        // Leaves an existing log4j setup alone; only a pmsLogger without appenders triggers
        // configLog4J.
        if(!logger.getAllAppenders().hasMoreElements()) {
        	configLog4J();
        	logger = Logger.getLogger("pmsLogger");
        }	
    }
    
    private JMConfig(){
    	String pmiConfig = System.getProperty("java.home")+File.separator+"pmiToolkits.ini";
    	try {
        	File f = new File(pmiConfig);
        	try (InputStream is = new FileInputStream(f)) {
        		prop.load(is);
        	}
        }catch(IOException ex) {
        	// A missing or unreadable file is logged and construction continues with empty
        	// properties.
        	logger.error("初始化配置文件错误:"+ex);
        }

      try
      {
        BusinessFactory.setConfigPath(System.getProperty("java.home")+File.separator+"uimstkconfig.xml");
      }catch(BusinessException e)
      { e.printStackTrace();}

      // Runs after prop is loaded, since both loaders read counts and entries from it.
      loadExtNameAndValue();
      loadUmsExtAndValue();
    }
    
    public static synchronized JMConfig getInstance() {
    	// synchronized makes concurrent first callers share one instance, so the files are read
    	// once.
    	if(instance==null)
    	  instance = new JMConfig();
    	return instance;
    }
    
    public String findByName(String name){
        // Returns null when nothing was loaded; otherwise null only for a missing key.
        if( prop.isEmpty() )
            return null;
        return prop.getProperty(name);
    }
    
    public  String getParam(String name,String defaultValue){
        return prop.getProperty(name,defaultValue);
    }
    
    public static void configLog4J(){
		try{
			String log4JconfigFile = System.getProperty("java.home")+File.separator+"log4j.config";
			System.out.println("log4JconfigFile="+log4JconfigFile);
	        PropertyConfigurator.configure(log4JconfigFile);
		}catch(Throwable ex)
		{
			System.out.println("log4JconfigFile not found,please check your JAVA_HOME config.");
			System.out.println("log4J config use the default config,you may not see the log out.");
            BasicConfigurator.configure();     
		}
   } 
    
    private void loadExtNameAndValue()
    {
        // ExtCount defaults to 4, reading Ext1 to Ext4, each holding an OID and a name around '='.
        int iExtNum = Integer.parseInt(prop.getProperty("ExtCount", "4"));
        String  strExtName = "";
        
        extInfoMap.clear();

        for(int i=1; i<=iExtNum; i++)
        {
            strExtName="Ext";
            strExtName+=i;
           
            String strTmp = prop.getProperty(strExtName,"");
            String[] tmpA = LDAPReader.strSplit(strTmp,"=");
            extInfoMap.put(tmpA[0], tmpA[1]);
        }
        // With fewer than four distinct OIDs loaded, e.g. ExtCount 2, the four built-in OIDs are
        // added, replacing names for any already configured and keeping the rest.
        if(extInfoMap.size()<4)
        {
            extInfoMap.put("1.2.86.53525105.0.1","PositionLevel");
            extInfoMap.put("1.2.86.53525105.0.2","Station");
            extInfoMap.put("1.2.86.53525105.0.3","PoliceType");
            extInfoMap.put("1.2.86.53525105.0.4","Position");
        }      
    }
 
    private void loadUmsExtAndValue(){
    	useUms = Integer.parseInt(prop.getProperty("useUms", "0"));	   
    	if(useUms==1){
    		int iExtNum = Integer.parseInt(prop.getProperty("UmsCount","0"));
    		String strExtName ="Ums";
    		String strReplaceType = "ReplaceType"; 
    		UmsRuleAttributeMap.clear();
    		UmsRuleReplaceMap.clear();
    		for(int i=1; i<=iExtNum; i++)
    		{
   		       strExtName="Ums";
   		       strExtName+=i;
   		       String strTmp = prop.getProperty(strExtName,"");
		       try{
			      // Properties.load reads ISO-8859-1, so re-encoding to those bytes and decoding
			      // as GBK recovers GBK text stored in the file.
			      strTmp = new String(strTmp.getBytes("ISO8859-1"), "GBK");
		       }catch(UnsupportedEncodingException e){
			      e.printStackTrace();
		       }      		       
   		       String[] tmpA = LDAPReader.strSplit(strTmp,"=");
   		       UmsRuleAttributeMap.put(tmpA[0], tmpA[1]);
   		       // ReplaceType<i> defaults to "1"; both maps use the rule name as key.
   		       UmsRuleReplaceMap.put(tmpA[0], prop.getProperty(strReplaceType+i, "1"));
  		   }           
    	}

    }
    
}
