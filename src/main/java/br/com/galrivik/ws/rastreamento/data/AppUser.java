/*
 * Mutable holder for one user's record, filled field by field through setters. The class has
 * getters only for cnpj, name and company, so login, password and code can be set and held but
 * nothing in the class hands them back out.
 */
package br.com.galrivik.ws.rastreamento.data;

/**
 * Usuario autenticado, como devolvido por get_user_data.
 */
public class AppUser {

	private String cnpj;
	private String name;
	private String login;
	private String password;
	private int code;
	private String company;

	public String getCnpj() {
		return cnpj;
	}

	public void setCnpj(String cnpj) {
		this.cnpj = cnpj;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setLogin(String login) {
		this.login = login;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
	}
}
