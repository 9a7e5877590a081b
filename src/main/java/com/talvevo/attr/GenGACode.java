/*
 * Derives a four-digit user type code from an X.509 certificate's subject DN, and exposes the DN
 * components and selected extension values. setx509 must be called first. parserDN reads the
 * subject DN and stores a possibly reordered copy in subjectDN. It then splits the DN on commas
 * and, depending on whether CN or C comes first, fills the gaxS, gaxLCity, gaxLCounty, gaxOU78,
 * gaxOU9a and gaxOUbc fields through forwordPraser or reversePraser. genCertCode re-runs parserDN
 * on each call and compares those fields with appCode, localCode and policeType to choose the
 * code, which getUsertypeCode and getCommonUserTypeCode pad with suffixes.
 */
package com.talvevo.attr;

import com.talvevo.exception.GACertParseException;

import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Logger;

public class GenGACode {
	
	/**
	 * Source of every value this class returns; the parse, getkz and extension methods all
	 * dereference it, so setx509 has to run before any of them.
	 */
	private X509Certificate gax509Certificate = null;
	Logger logger = Logger.getLogger("pmsLogger");

	private String gax509Fun = "";

	private String gax509Work = "";

	/**
	 * Passed to isLeader in every branch of genCertCode; it starts as an empty string.
	 */
	private String gaxPost = "";

	/**
	 * Compared with the first two characters of appCode in genCertCode and appended by
	 * getUsertypeCode; starts empty.
	 */
	private String policeType = "";
	
	/**
	 * Filled by parserDN from the ST part; the parsed DN fields are never reset, so a component
	 * the DN lacks keeps its value from an earlier parse.
	 */
	private String gaxS ="";
	
	private String gaxLCity ="";
	
	private String gaxLCounty ="";
	
	private String gaxOU78 ="";
	
	private String gaxOU9a ="";
	
	private String gaxOUbc ="";
	
	/**
	 * Required by genCertCode, which throws when it is null or empty; only its first two
	 * characters are compared, so it needs at least two.
	 */
	private String appCode ="";
	
	/**
	 * Required by genCertCode; characters 0 to 2 are compared with gaxS, and on the second
	 * top-level path characters 2 to 4 and 2 to 6 are also read, so it then needs six characters.
	 */
	private String localCode ="";
	
	/**
	 * Set by parserDN, possibly with parts reordered, while the gax fields are parsed from the DN
	 * in its original order.
	 */
	private String subjectDN = "";
	
	/**
	 * Reused by getExtensionMap, which clears and refills it, so each call returns this same map
	 * object and earlier results change with it.
	 */
	private Map extInfoMap = new HashMap();
	public String getgaxS() {
		return gaxS;
	}
	public String getgaxLCity() {
		return gaxLCity;
	}
	public String getgaxLCounty() {
		return gaxLCounty;
	}
	public String getgaxOU78() {
		return gaxOU78;
	}
	public String getgaxOU9a() {
		return gaxOU9a;
	}
	public String getgaxOUbc() {
		return gaxOUbc;
	}
	
	/**
	 * Builds a string from the extension's DER-encoded bytes in the platform charset;
	 * getExtensionValue returns null when the certificate lacks that OID, and new String then
	 * throws NullPointerException. The other getkz methods work the same way for their OIDs.
	 */
	public String getkz1() {
		return new String(gax509Certificate.getExtensionValue("1.2.86.53525105.0.1")).trim();
	}
	
	public String getkz2() {
		return new String(gax509Certificate.getExtensionValue("1.2.86.53525105.0.2")).trim();
	}
	
	public String getkz3() {
		return new String(gax509Certificate.getExtensionValue("1.2.86.53525105.0.3")).trim();
	}
	
	public String getkz4() {
		return new String(gax509Certificate.getExtensionValue("1.2.86.53525105.0.4")).trim();
	}
	
	
	/**
	 * Collects name-to-value pairs for the certificate's non-critical extensions that have an
	 * entry in JMConfig.extInfoMap; critical extensions are not examined. Values are trimmed
	 * strings of the DER-encoded bytes, so a leading tag or length byte is only removed when it is
	 * at or below the space character.
	 */
	public Map getExtensionMap() {
		extInfoMap.clear();
		Set critSet = gax509Certificate.getNonCriticalExtensionOIDs();		
		String strOID;
	 
		if(!(critSet==null || critSet.isEmpty()))
		{
			for(Iterator i=critSet.iterator();i.hasNext();)  
			{
				strOID=(String)i.next();
				// Forces the singleton to be built, which fills the static JMConfig.extInfoMap
				// read on the next line; before that the map is empty.
				JMConfig.getInstance();
				if(JMConfig.extInfoMap.containsKey(strOID)) {
					// The key is the configured name, not the OID, so two OIDs mapped to the same
					// name leave only the one iterated last.
					extInfoMap.put(JMConfig.extInfoMap.get(strOID.trim()),new String(gax509Certificate.getExtensionValue(strOID)).trim());
				}
			}
		}
		return extInfoMap;
	}
	
	public void setx509(X509Certificate gax509Certificate) {
		this.gax509Certificate = gax509Certificate;
	}
	
	public void setAppCode(String appCode) {
		this.appCode = appCode;
	}
	
	public void setLocalCode(String localCode) {
		this.localCode = localCode;
	}

	/**
	 * Wraps any failure from genCertCode, including index errors from a too-short appCode or
	 * localCode, into GACertParseException after logging it. The result is the four code
	 * characters followed by policeType and "00".
	 */
	public String getUsertypeCode() throws GACertParseException{
		try{
		return genCertCode() + policeType +"00";
		}catch(Exception e)
		{
			logger.error("无法解析出用户类型码"+e.toString());
			throw new GACertParseException("无法解析出用户类型码");			
		}
	}

	/**
	 * Same code as getUsertypeCode but padded with "0000"; here runtime exceptions from
	 * genCertCode reach the caller unwrapped.
	 */
	public String getCommonUserTypeCode() throws GACertParseException
	{
		return genCertCode() + "0000";
	}
	
	private void getX509Value() {
	}

	/**
	 * Handles parts in CN-first order, e.g. [CN=x, OU=a, OU=b, O=c, L=d, L=e, ST=f, C=g]. The
	 * first OU goes to gaxOUbc and the next to gaxOU9a, O goes to gaxOU78, the first L to
	 * gaxLCounty and the next to gaxLCity, and ST to gaxS. OU, O and L match anywhere in a part,
	 * ST only at its start.
	 */
	private void forwordPraser(Vector tempPartDN) throws GACertParseException
	{try{	for (int i = 0; i < tempPartDN.size(); i++) {
		String tempgax = (String) tempPartDN.get(i);
		if (tempgax.indexOf("OU=") > -1
				|| tempgax.indexOf("ou=") > -1
				|| tempgax.indexOf("OU =") > -1
				|| tempgax.indexOf("ou =") > -1) {
			// A pair is assumed: the following part is consumed too and the index skipped past it;
			// if OU is the last part, get throws and the catch turns that into
			// GACertParseException.
			String tempgax1 = (String) tempPartDN.get(i + 1);
			gaxOUbc = tempgax.substring(tempgax.indexOf("=") + 1, tempgax.length());
			gaxOU9a = tempgax1.substring(tempgax1.indexOf("=") + 1, tempgax1.length());
			i++;
		} else if (tempgax.indexOf("O=") > -1
				|| tempgax.indexOf("o=") > -1
				|| tempgax.indexOf("O =") > -1
				|| tempgax.indexOf("o =") > -1) {
			gaxOU78 = tempgax.substring(tempgax.indexOf("=") + 1, tempgax.length());
		} else if (tempgax.indexOf("L=") > -1
				|| tempgax.indexOf("l=") > -1
				|| tempgax.indexOf("L =") > -1
				|| tempgax.indexOf("l =") > -1) {
			// County is taken first and city second here; reversePraser reads them the other way
			// round.
			gaxLCounty = tempgax.substring(tempgax.indexOf("=") + 1, tempgax.length());
			String tempgax1 = (String) tempPartDN.get(i + 1);
			gaxLCity = tempgax1.substring(tempgax1.indexOf("=") + 1, tempgax1.length());
			i++;
		} else if (tempgax.indexOf("ST=") == 0 
				|| tempgax.indexOf("st=") == 0 
				|| tempgax.indexOf("ST =") == 0 
				|| tempgax.indexOf("st =") == 0) {
			// Parts were trimmed in parserDN, so the position-zero test still matches an ST part
			// that followed ", ".
			gaxS =  tempgax.substring(tempgax.indexOf("=") + 1, tempgax.length());
		}
	}}catch(Exception e)
	{
		logger.error("无法正确解析该身份证书"+e.toString());
		throw new GACertParseException("无法正确解析该身份证书");		
	}
	}
	
	
	
	/**
	 * Mirror of forwordPraser for C-first DNs such as [C=g, ST=f, L=e, L=d, O=c, OU=b, OU=a,
	 * CN=x]. The first OU goes to gaxOU9a and the next to gaxOUbc, and the first L goes to
	 * gaxLCity and the next to gaxLCounty, so both orders fill the fields alike.
	 */
	private void reversePraser(Vector tempPartDN) throws GACertParseException
	{
		try{
		   	for (int i = 0; i < tempPartDN.size(); ++i) {
			String tempgax = (String) tempPartDN.get(i);
			if (tempgax.indexOf("OU=") > -1
					|| tempgax.indexOf("ou=") > -1
					|| tempgax.indexOf("OU =") > -1
					|| tempgax.indexOf("ou =") > -1) {
				String tempgax1 = (String) tempPartDN.get(i + 1);
				gaxOU9a = tempgax.substring(tempgax.indexOf("=") + 1, tempgax.length());
				gaxOUbc = tempgax1.substring(tempgax1.indexOf("=") + 1, tempgax1.length());
				++i;
			} else if (tempgax.indexOf("O=") > -1
					|| tempgax.indexOf("o=") > -1
					|| tempgax.indexOf("O =") > -1
					|| tempgax.indexOf("o =") > -1) {
				gaxOU78 = tempgax.substring(tempgax.indexOf("=") + 1, tempgax.length());
			} else if (tempgax.indexOf("L=") > -1
					|| tempgax.indexOf("l=") > -1
					|| tempgax.indexOf("L =") > -1
					|| tempgax.indexOf("l =") > -1) {
				String tempgax1 = (String) tempPartDN.get(i + 1);
				gaxLCity = tempgax.substring(tempgax.indexOf("=") + 1, tempgax.length());
				gaxLCounty = tempgax1.substring(tempgax1.indexOf("=") + 1, tempgax1.length());
				++i;
			} else if (tempgax.indexOf("ST=") == 0 
				|| tempgax.indexOf("st=") == 0 
				|| tempgax.indexOf("ST =") == 0 
				|| tempgax.indexOf("st =") == 0) {
					gaxS =  tempgax.substring(tempgax.indexOf("=") + 1, tempgax.length());
			}
		}
		}catch(Exception e)
		{
			logger.error("无法正确解析该身份证书"+e.toString());
			throw new GACertParseException("无法正确解析该身份证书");		
		}		
	}
	
	/**
	 * Splits on commas without trimming, swaps parts 1 and 2 and parts 4 and 5, and rejoins with
	 * commas. Leading spaces stay in the tokens, so ", " separators survive. In a CN, OU, OU, O,
	 * L, L, ST, C layout this exchanges the two OU parts and the two L parts. Fewer than six parts
	 * throws IndexOutOfBoundsException, which parserDN catches.
	 */
	private String reverseDnStartWithCN(String dn) {
		List vector = new Vector();
		StringTokenizer st = new StringTokenizer(dn,",");
		while (st.hasMoreTokens()) {
			vector.add(st.nextToken());
		}
		
		String tempstr = (String)vector.get(1);
		vector.set(1,vector.get(2));
		vector.set(2,tempstr);

		String tempstr2 = (String)vector.get(4);
		vector.set(4,vector.get(5));
		vector.set(5,tempstr2);
		StringBuffer sb = new StringBuffer();
		for(int i =0;i<vector.size();i++) {
			sb.append(vector.get(i)).append(",");
		}		

		// Cuts off the comma appended after the last part.
		return sb.toString().substring(0,sb.toString().lastIndexOf(","));
		
	}
	
	/**
	 * Same as reverseDnStartWithCN but swaps parts 5 and 6 and parts 2 and 3, which in a C, ST, L,
	 * L, O, OU, OU, CN layout are again the two OU and the two L parts; needs at least seven
	 * parts.
	 */
	private String reverseDnStartWithC(String dn) {
		List vector = new Vector();
		StringTokenizer st = new StringTokenizer(dn,",");
		while (st.hasMoreTokens()) {
			vector.add(st.nextToken());
		}
		
		String tempstr = (String)vector.get(5);
		vector.set(5,vector.get(6));
		vector.set(6,tempstr);

		String tempstr2 = (String)vector.get(2);
		vector.set(2,vector.get(3));
		vector.set(3,tempstr2);
		StringBuffer sb = new StringBuffer();
		for(int i =0;i<vector.size();i++) {
			sb.append(vector.get(i)).append(",");
		}		

		return sb.toString().substring(0,sb.toString().lastIndexOf(","));
		
	}
	
	public void setSubjectDN(String dn)
	{
		subjectDN = dn;
	}
	
	public String getSubjectDN()
	{
		return subjectDN;		
	}
	
	
	/**
	 * Parses the certificate's subject DN into subjectDN and the gax fields; any exception along
	 * the way is logged and rethrown as GACertParseException. genCertCode calls it before each
	 * code computation.
	 */
	public void parserDN() throws GACertParseException {
		try{
			String tempDN = gax509Certificate.getSubjectDN().toString();
			Date date=gax509Certificate.getNotBefore();
			// Calendar.set changes only year, month and day, so both bounds keep the current time
			// of day; months are zero-based, so the window spans one calendar month.
			Calendar calendar=Calendar.getInstance();
			calendar.set(2004,10,1);
			long startTime = calendar.getTime().getTime();
			calendar.set(2004,11,1);
			long endTime = calendar.getTime().getTime();
			long certTime = date.getTime();
			String l1="", l2="";
			String whichMethod = "";
			// With no C= in the DN, indexOf returns -1, the test is false and the C-first branch
			// is used.
			if(tempDN.indexOf("CN=")<tempDN.indexOf("C=")){
				// Takes the two characters after the first L= and the two starting six later,
				// which is the next L value when values are two digits and separators are ", ".
				// For "L=05, L=01" at index k, substring(k+2,k+4) is "05" and substring(k+8,k+10)
				// is "01". Because the first L is county in CN-first order, l1 holds the city
				// value in both branches.
				l2 = tempDN.substring(tempDN.indexOf("L=") + 2, 
						tempDN.indexOf("L=") + 4);
				l1 = tempDN.substring(tempDN.indexOf("L=") + 8, 
						tempDN.indexOf("L=") + 10);
				whichMethod = "reverseDNtartWithCN";
			}else{
				l1 = tempDN.substring(tempDN.indexOf("L=") + 2, 
						tempDN.indexOf("L=") + 4);
				l2 = tempDN.substring(tempDN.indexOf("L=") + 8, 
						tempDN.indexOf("L=") + 10);
				whichMethod = "reverseDNtartWithC";
			}				
		  
			// ST=11 certificates issued in November 2004 get the swapped DN components restored
			if(! l1.equals("01") || ! l2.equals("05") ){
				if(tempDN.indexOf("ST=11") != -1 && certTime >= startTime && certTime <= endTime)
				{
					if(whichMethod.equals("reverseDNtartWithCN"))
						setSubjectDN(reverseDnStartWithCN(tempDN));
					else
						setSubjectDN(reverseDnStartWithC(tempDN));					
				}
				else
				{
					setSubjectDN(tempDN);	
				}
			}else{
				setSubjectDN(tempDN);
			}
			// Tokenizes the original tempDN, not the reordered subjectDN, and trims each part.
			StringTokenizer st = new StringTokenizer(tempDN,",");
			Vector tempPartDN = new Vector();
			while(st.hasMoreTokens()) {
				String dnPart = st.nextToken();
				dnPart = dnPart.trim();
				tempPartDN.add(dnPart);
			}
		
			// The second clause covers DNs written with a space before '='; CN-first goes to
			// forwordPraser, otherwise reversePraser.
			if((tempDN.indexOf("C=") > tempDN.indexOf("CN="))||
					(tempDN.indexOf("C =") > tempDN.indexOf("CN ="))){
			
			
				forwordPraser(tempPartDN);
			}else {
				reversePraser(tempPartDN);
			}
					
	}catch (Exception e)
	{	logger.error("无法正确解析该身份证书"+e.toString());
		throw new GACertParseException("无法正确解析该身份证书");			
	}}
	
    /**
     * Re-parses the DN, checks appCode and localCode, then chooses a four-character code. The
     * first digit is 1 when gaxS is "01", 2 when gaxS matches localCode's first two characters or
     * localCode starts with "01", and 3 otherwise. Later digits depend on city and county, the OU
     * fields being "00", policeType matching appCode's prefix, and isLeader(gaxPost).
     */
    private String genCertCode()throws GACertParseException
    {
        String s = "";
        // Runs first so the checks below see fresh fields; a parse failure therefore surfaces
        // before appCode and localCode are validated.
        parserDN();
        if (appCode == null || appCode.equals(""))  
        {
            throw new GACertParseException("请设置应用代码！");
        }
        if (localCode == null || localCode.equals(""))  
        {
            throw new GACertParseException("请设置本地码！");
        }                       
	    if(gaxS.equals("01"))
	    {
	        
	        // gaxOU78 of "00" is tested before policeType and takes priority: a leader gets 1111,
	        // anyone else 1133.
	        if (gaxOU78.equals("00"))
	          if (isLeader(gaxPost)) 
	            s = "1111";
	          else
	            s = "1133";
	        else
	        if (policeType.equals(appCode.substring(0, 2)))
	        {
	            if (gaxOU9a.equals("00"))
	              if (isLeader(gaxPost)) 
	                s = "1121";
	              else
	                s = "1123";
	            else
	            if (gaxOUbc.equals("00"))
	              if (isLeader(gaxPost)) 
	                s = "1122";
	              else
	                s = "1123";
	            else
	                s = "1123";
	        } else
	        if (gaxOU9a.equals("00"))
	          if (isLeader(gaxPost)) 
	            s = "1131";
	          else
	            s = "1133";
	        else
	        if (gaxOUbc.equals("00"))
	          if (isLeader(gaxPost)) 
	            s = "1132";
	          else
	            s = "1133";
	        else
	            s = "1133";
	    }
	              else if(gaxS.equals(localCode.substring(0,2)) || 
	                       localCode.substring(0,2).equals("01"))
	              {
	        
	        // The second digit is 1 when both L values are "00", e.g. city "00" and county "00"
	        // concatenate to "0000".
	        if ((gaxLCity + gaxLCounty).equals("0000")) 
	        {							
	              if (gaxOU78.equals("00")) 
	              {
	                if (isLeader(gaxPost)) 
	                  s = "2111";
	                else
	                  s = "2133";
	              } else 
	              if (policeType.equals(appCode.substring(0, 2))) 
	              {
	                if (gaxOU9a.equals("00")) 
	                {
	                  if (isLeader(gaxPost)) 
	                    s = "2121";
	                  else
	                    s = "2123";
	                } else 
	                if (gaxOUbc.equals("00")) 
	                {
	                  if (isLeader(gaxPost)) 
	                    s = "2122";
	                  else
	                    s = "2123";
	                } else 
	                {
	                    s = "2123";
	                }
	              } else {
	                if (gaxOU9a.equals("00")) 
	                {
	                  if (isLeader(gaxPost)) 
	                    s = "2131";
	                  else
	                   s = "2133";
	                }else 
	                if (gaxOUbc.equals("00")) 
	                {
	                  if (isLeader(gaxPost)) 
	                    s = "2132";
	                  else
	                    s = "2133";
	                }else 
	                {
	                    s = "2133";
	                }
	              }
	        } else if (gaxLCity.equals(localCode.substring(2, 4))
	                || localCode.substring(0, 2).equals("01")
	                || localCode.substring(2, 6).equals("0000"))
	        {
	              // Reached when gaxLCity equals localCode characters 2 to 4, localCode starts
	              // with "01", or characters 2 to 6 are "0000". Example: gaxS "02", localCode
	              // "020100", city "01", county "03", gaxOU78 "05", policeType neither appCode's
	              // prefix nor "99", gaxOU9a "00", not a leader. That takes the second top branch,
	              // then this group, then the last else, giving "2233".
	              if (gaxOU78.equals("00") && gaxLCounty.equals("00")) 
	              {
	                if (isLeader(gaxPost)) 
	                  s = "2211";
	                else
	                  s = "2213";
	              } else 
	              if (gaxOU78.equals("00")) {
	                // Without county "00", a gaxOU78 of "00" gives 2212 or 2213.
	                if (isLeader(gaxPost)) 
	                  s = "2212";
	                else
	                  s = "2213";
	              } else 
	              if (policeType.equals(appCode.substring(0, 2))) 
	              {
	                if (gaxOU9a.equals("00")) 
	                {
	                  if (isLeader(gaxPost)) 
	                    s = "2221";
	                  else
	                    s = "2223";
	                } else 
	                if (gaxOUbc.equals("00")) 
	                {
	                  if (isLeader(gaxPost)) 
	                    s = "2222";
	                  else
	                    s = "2223";
	                }else 
	                {
	                    s = "2223";
	                }
	              } else if (policeType.equals("99")) 
	              {
	                // policeType "99" is tested only after it failed to equal appCode's prefix,
	                // giving 2241 or 2243.
	                if (isLeader(gaxPost)) 
	                  s = "2241";
	                else
	                  s = "2243";
	              } else 
	              {
	                if (gaxOU9a.equals("00")) 
	                {
	                  if (isLeader(gaxPost)) 
	                    s = "2231";
	                  else
	                    s = "2233";
	                }else 
	                if (gaxOUbc.equals("00")) 
	                {
	                  if (isLeader(gaxPost)) 
	                    s = "2232";
	                  else
	                    s = "2233";
	                }else 
	                {
	                    s = "2233";
	                }
	              }
	        } else 
	        {
	              // Third group: the city does not match localCode, localCode does not start with
	              // "01", and its characters 2 to 6 are not "0000".
	              if (gaxOU78.equals("00") && gaxLCounty.equals("00")) 
	              {
	                if (isLeader(gaxPost)) 
	                  s = "2311";
	                else
	                  s = "2333";
	              } else 
	              if (policeType.equals(appCode.substring(0, 2))) 
	              {
	                if (gaxOU9a.equals("00")) 
	                {
	                  if (isLeader(gaxPost)) 
	                    s = "2321";
	                  else
	                    s = "2323";
	                } else 
	                if (gaxOUbc.equals("00")) 
	                {
	                  if (isLeader(gaxPost)) 
	                    s = "2322";
	                  else
	                    s = "2323";
	                } else 
	                {
	                    s = "2333";
	                }
	              } else 
	              {
	                if (gaxOU9a.equals("00")) 
	                {
	                  if (isLeader(gaxPost)) 
	                    s = "2331";
	                  else
	                    s = "2333";
	                }else 
	                {
	                    s = "2333";
	                }
	              }
	        }
	    } else
	    {
	
	        // Reached when gaxS is neither "01" nor localCode's prefix and localCode does not
	        // start with "01"; localCode beyond its first two characters is not read here.
	        if ((gaxLCity + gaxLCounty).equals("0000"))
	        {
	              if (gaxOU78.equals("00")) 
	              {
	                if (isLeader(gaxPost))
	                  s = "3111";
	                else
	                  s = "3133";
	              } else 
	              if (policeType.equals(appCode.substring(0, 2))) 
	              {
	                if (gaxOU9a.equals("00")) 
	                {
	                  if (isLeader(gaxPost)) 
	                    s = "3121";
	                  else
	                    s = "3123";
	                } else 
	                if (gaxOUbc.equals("00"))
	                {
	                  if (isLeader(gaxPost)) 
	                    s = "3122";
	                  else
	                    s = "3123";
	                } else 
	                {
	                    s = "3123";
	                }
	              } else 
	              {
	                if (gaxOU9a.equals("00"))
	                {
	                  if (isLeader(gaxPost)) 
	                    s = "3131";
	                  else
	                    s = "3133";
	                } else 
	                {
	                    s = "3133";
	                }
	              }
	        } else if (gaxLCounty.equals("00") && gaxOU78.equals("00")) 
	        {
	              // County and gaxOU78 both "00" give 3211 for a leader and 3233 otherwise.
	              if (isLeader(gaxPost))
	                s = "3211";
	              else 
	                s = "3233";
	        } else 
	        {
	              if (policeType.equals(appCode.substring(0, 2))) 
	              {
	                if (gaxOU9a.equals("00")) 
	                {
	                  if (isLeader(gaxPost)) 
	                    s = "3221";
	                  else
	                    s = "3223";
	                } else 
	                if (gaxOUbc.equals("00")) 
	                {
	                  if (isLeader(gaxPost))
	                    s = "3222";
	                  else
	                    s = "3223";
	                } else 
	                {
	                    s = "3223";
	                }
	              } else 
	              {
	                if (gaxOU9a.equals("00")) 
	                {
	                  if (isLeader(gaxPost)) 
	                    s = "3231";
	                  else
	                    s = "3233";
	                } else 
	                {
	                    s = "3233";
	                }
	              }
	        }
	    }
        return s;
    }

    /**
     * True only for "0001" and "0002"; any other value, including an empty string, counts as not a
     * leader.
     */
    private boolean isLeader(String theValue)
    {
        if (theValue.equals("0001") || theValue.equals("0002"))
            return true;
        else
            return false;
    }

}
