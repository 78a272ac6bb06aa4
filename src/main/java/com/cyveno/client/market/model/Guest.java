/*
 * Holds the signed-in user's profile and session token. It has only the default constructor and is
 * filled field by field through setters, so any field not set stays null. Being Serializable lets
 * it be put into an Intent extra or a Bundle as a single value.
 */
package com.cyveno.client.market.model;

import java.io.Serializable;

/**
 * 登录用户信息
 */
public class Guest implements Serializable {
	/**
	 * Java serialization checks this number on read, so changing it makes instances serialized
	 * earlier fail to load.
	 */
	private static final long serialVersionUID = 1L;
	private String gid;
	private String name;
	private String code;
	private String deptCode;
	private String deptName;
	private String deptShortName;
	private String email;
	private String mobile;
	private String role;
	private String job;
	private String jobTitle;
	private String token;

	public String getGid() {
		return gid;
	}

	public void setGid(String gid) {
		this.gid = gid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setDeptCode(String deptCode) {
		this.deptCode = deptCode;
	}

	public String getDeptName() {
		return deptName;
	}

	public void setDeptName(String deptName) {
		this.deptName = deptName;
	}

	public String getDeptShortName() {
		return deptShortName;
	}

	public void setDeptShortName(String deptShortName) {
		this.deptShortName = deptShortName;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getRole() {
		return role;
	}

	public void setRole(String role) {
		this.role = role;
	}

	public String getJob() {
		return job;
	}

	public void setJob(String job) {
		this.job = job;
	}

	public String getJobTitle() {
		return jobTitle;
	}

	public void setJobTitle(String jobTitle) {
		this.jobTitle = jobTitle;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}
}
