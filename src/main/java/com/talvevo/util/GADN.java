package com.talvevo.util;

public class GADN {
	public String name = "";
	public String idn = "";//--单位直属机构在ldap中对应dn的cn字段
	public String uid = "";//--辖区在ldap中对应dn的s字段
	
	public GADN(){
		
	}
	
	public GADN(String dn){
		parserDN(dn.split(","));
	}
	
	/**
	 * 从DN中提取出name, idn, uid信息
	 * @param dnArray
	 */
	public void parserDN(String dnArray[]){
		// With fewer than eight parts, name, idn and uid all stay "".
		if(dnArray == null || dnArray.length < 8)
			return;
		int Snumber = 0;
		int i=0,j=0;
		//----parser name
		for(i=0; i<dnArray.length; i++){
			if(dnArray[i].trim().startsWith("CN")){
				Snumber = i;
				break;
			}
		}
		name = dnArray[Snumber].split("=")[1].trim();  //获取cn字段
		// Text after the first space of the CN value goes to idn.
		if((i=name.indexOf(" "))!=-1){
			idn = name.substring(i+1).trim();
			name = name.substring(0, i).trim();
		}
		//----get s(辖区)
		Snumber = -1;
		for(i=0; i<dnArray.length; i++){
			if(dnArray[i].trim().startsWith("S")){
				Snumber = i;
				break;
			}
		}
		// uid joins six values, starting at the first part beginning with "S" and walking
		// backwards. Without such a part, or with fewer than five parts before it, uid stays "".
		if(Snumber < 5)
			return;
		for(j=0,i=Snumber; j<6;j++){
			uid = uid + dnArray[i].split("=")[1].trim();
			i--;
		}
	}
}
