/*
 * Company entry for a user, built either from just an id and name or copied from an
 * MTOUserCompany. toString returns the name, so anything printing the object shows the company
 * name.
 */
package com.quasavo.mtestm.model;

import com.quasavo.mtestm.common.MTOUserCompany;

import java.util.Date;

public class UserCompany {
	private String Id;
	private String name;
	private String logo;
	private boolean isAdmin;
	private Date expiration;
	
	/**
	 * Leaves logo and expiration null and isAdmin false.
	 */
	public UserCompany(String id, String name) {
		this.Id = id;
		this.name = name;
	}
	
	public UserCompany(MTOUserCompany pMTOUserCompany) {
		Id = pMTOUserCompany.Id();
		name = pMTOUserCompany.name();
		logo = pMTOUserCompany.logo();
		isAdmin = pMTOUserCompany.isAdmin();
		expiration = pMTOUserCompany.expiration();
	}
		
	public String Id() {
		return Id;
	}
	
	public String name() {
		return name;
	}
	
	public String logo() {
		return logo;
	}
	
	public boolean isAdmin() {
		return isAdmin;
	}
	
	public Date expiration() {
		return expiration;
	}
	
	@Override
	public String toString() {
		return name();
	}
}
