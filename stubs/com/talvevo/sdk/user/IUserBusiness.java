// Stand-in for the UMS client SDK (the UMS server can't be had).
package com.talvevo.sdk.user;

import com.talvevo.sdk.exception.BusinessException;

public interface IUserBusiness {

	User getUserByDN(String dn) throws BusinessException;
}
