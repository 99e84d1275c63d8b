/*
 * Wraps the prg_projects table as a record object that is read one row at a time. Callers set
 * user, password and connection, call reset() to build the helper objects and a default query,
 * then step with getNext() and read values through get(). Public field names are turned into
 * storage columns through the two static lists names and fields, which are matched by index. The
 * query is built from separate SELECT, WHERE and ORDER parts, and setSQL makes the next getNext()
 * run it again. Row values are copied into the shared data map on the first get or contains after
 * each cursor move.
 */
package com.calralia.api;

import com.calralia.groupware.ProjectsSQL;
import com.calralia.groupware.ldap.Factory;
import com.calralia.groupware.ldap.UserGroupHandle;
import com.calralia.groupware.nasObjectWrapper;
import com.calralia.tools.RightsHandle;
import com.calralia.tools.sql.NasResultSet;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public class OXProject implements com.calralia.api.OXObject {
	
	protected Connection con = null;
	
    protected String tablename = "prg_projects";
	protected String sql = null;
	protected String user = null;
	protected String passwd = null;
	protected String[] returnnames = null;
	/**
	 * Built by reset() from user, passwd and con; canRead, canWrite and hasPermission read its con
	 * and global map, so they need reset() to have run.
	 */
	protected nasObjectWrapper no = null;
	/**
	 * True once the current SQL has been run; setSQL clears it so that getNext() runs the new
	 * statement.
	 */
	protected boolean executed = false;
	/**
	 * True once the current row has been copied into data; getNext() clears it so that the next
	 * get or contains loads the new row.
	 */
	protected boolean getdata = false;
	protected ResultSet rs = null;
	protected NasResultSet nr = null;
	
	protected ProjectsSQL psql = null;

	protected ArrayList al_status = null;
    protected ArrayList al_description = null;
    protected ArrayList al_field = null;
    /**
     * Holds names passed to set() or put(), and remove() takes them out again.
     */
    protected HashSet modifiedfields = null;

	/**
	 * names and fields are parallel lists: names.get(i) is stored in column fields.get(i), so both
	 * must keep the same length and order.
	 */
	protected static ArrayList names = null;
	protected static ArrayList fields = null;
	
	static {
		names = new ArrayList();
		names.add("creation_time");
		names.add("create_by");
		names.add("last_modified");
		names.add("modified_by");
		names.add("owner");
		names.add("sid");
		names.add("delete_right");
		names.add("start_date");
		names.add("deadline");
		names.add("follow_up");
		names.add("object_id");
		names.add("gains");
		names.add("expenses");
		names.add("should_duration");
		names.add("intfield05");
		names.add("rightsid");
		names.add("name");
		names.add("description");
		names.add("chairman");
		names.add("type");
		names.add("status");
		names.add("external_participants");
		names.add("duration_type");
		names.add("currency");

		fields = new ArrayList();
		fields.add("creating_date");
		fields.add("created_from");
		fields.add("changing_date");
		fields.add("changed_from");
		fields.add("user_right");
		fields.add("sid");
		fields.add("tid");
		fields.add("timestampfield01");
		fields.add("timestampfield02");
		fields.add("timestampfield03");
		fields.add("intfield01");
		fields.add("intfield02");
		fields.add("intfield03");
		fields.add("intfield04");
		fields.add("intfield05");
		fields.add("intfield06");
		fields.add("field01");
		fields.add("field02");
		fields.add("field03");
		fields.add("field04");
		fields.add("field05");
		fields.add("field06");
		fields.add("field08");
		fields.add("field09");
	}

	protected String sqlfields = "creating_date, created_from, changing_date, modified_by, user_right, sid, "
		+"tid, timestampfield01, timestampfield02, timestampfield02, "
		+"intfield01, intfield02, intfield03, intfield04, intfield05, intfield06, "
		+"field01, field02, field03, field04, field05, field06, field08, field09 ";
	
	
	protected String SQL_Simple_Select = "SELECT "+sqlfields+" FROM "+tablename;
	protected String SQL_Simple_Where = "";
	protected String SQL_Simple_Order = "";

	protected String SQL = null;
	protected HashMap data = null;

	public void setUser(String user) {
		this.user = user;
	}

	public String getUser() {
		return user;
	}

	public void setPassword(String passwd) {
		this.passwd = passwd;
	}

	public String getPassword() {
		return passwd;
	}

	public void setConnection(Connection con) {
		this.con = con;
	}

	public Connection getConnection() {
		return this.con;
	}

	public void setNasObject(nasObjectWrapper no) {
		this.no = no;
	}

    /*
        state:
        0, 1 - created since date
		2 - changed since date
		3 - not implemented
    */
    public void setSimpleQuery(int state, Date since) {
       try { 
	    	 // since.getTime() is in milliseconds. psql is only created by reset(), so calling
	    	 // this earlier ends in the catch block. States other than 0, 1 and 2 keep the WHERE
	    	 // part as it was.
	    	 if(state == 0)
	   			this.SQL_Simple_Where = psql.getProjectsAsOfCreatingDate(since.getTime()).toString();
	    	 else if(state == 1) 
				this.SQL_Simple_Where = psql.getProjectsAsOfCreatingDate(since.getTime()).toString();
	    	 else if(state == 2) 
				this.SQL_Simple_Where = psql.getProjectsAsOfChangingDate(since.getTime()).toString();
	    	 else if(state == 3) 
				System.out.println("NOT IMPLEMENTED YET");

	    	 // The full statement is rebuilt even when the WHERE part did not change, so executed
	    	 // is always reset.
	    	 this.setSQL(this.SQL_Simple_Select+" "+this.SQL_Simple_Where+" "+this.SQL_Simple_Order);
       } catch(Exception exc) {
		   System.out.println("ERROR: OXProjects.setSimpleQuery: "+exc);
		   exc.printStackTrace();
	   }
    }


	/*
		-  returnnames: A String[] with fields to be returned by the query
	*/

	public void setReturnedFields(String[] returnnames) {
		// Example: ["name","foo","deadline"] gives sqlfields "field01, timestampfield02" and
		// returnnames ["name","deadline"], because "foo" has no entry in names.
		StringBuffer sb = new StringBuffer();
		String field = null;
		ArrayList mapped = new ArrayList();
		for(int a = 0; a < returnnames.length; a++) {
			field = getMappedField(returnnames[a]);
			if(field != null) {
				// The separator depends on how many names were kept, not on the loop index, so a
				// skipped first name leaves no leading comma.
				if(mapped.size() > 0) sb.append(", ");
				sb.append(field);
				mapped.add(returnnames[a]);
			}
		}
		sqlfields = sb.toString();
		// next() reads column k+1 for returnnames[k], so names without a column are left out
		this.returnnames = (String[])mapped.toArray(new String[0]);
		this.SQL_Simple_Select = "SELECT "+sqlfields+" FROM "+tablename;
		this.setSQL(this.SQL_Simple_Select+" "+this.SQL_Simple_Where+" "+this.SQL_Simple_Order);
	}


	/*
		name: Field which contains a value
		equals: Value to be searched for
	*/

	public void setQueryOption(String name, Object equals) {
		name = getMappedField(name);
		// Doubling single quotes keeps the value inside its literal, so a value of O'B becomes
		// 'O''B'. The clause starts with AND, so it relies on the WHERE part set by reset() or
		// setSimpleQuery.
		this.SQL_Simple_Where += "AND "+name+" = '"+equals.toString().replace("'", "''")+"'";
		this.setSQL(this.SQL_Simple_Select+" "+this.SQL_Simple_Where+" "+this.SQL_Simple_Order);
	}

	public void setQueryOption(String name, Object from, Object to) {
		this.setSQL(this.SQL_Simple_Select+" "+this.SQL_Simple_Where+" "+this.SQL_Simple_Order);
	}



	/*
		name: field
		descending: descending
	*/

	public void addSortField(String name, boolean descending) {
		this.setSQL(this.SQL_Simple_Select+" "+this.SQL_Simple_Where+" "+this.SQL_Simple_Order);
	}

	public String getSQL() {
		return this.SQL;
	}

	public void setSQL(String SQL) {
		this.SQL = SQL;
		this.executed = false;
	}


	public boolean getNext() {
		try {
			// The earlier cursor is closed before a new query replaces it.
			if(executed != true) {
				if(rs != null)
					rs.close();
				rs = nr.getResultSet(SQL);
				executed = true;
			}
			
			getdata = false;
			// Only moves the cursor; the values are copied later by next(), called from get or
			// contains.
			return rs.next();
		} catch(Exception exc) {
			System.out.println("ERROR: OXProject.hasNext(): "+exc);
			exc.printStackTrace();
			return false;
		}
	}

	
	protected void next() {
		try {
			if(executed == true) {
				// Column a+1 belongs to returnnames[a], which matches the order that
				// setReturnedFields used to build the SELECT list.
				for(int a = 0; a < returnnames.length; a++) {
					if(returnnames[a].equals("object_id")) {
						data.put(returnnames[a], rs.getString(a+1));
						// Every row that carries object_id also gets an alarm entry of "0".
						data.put("alarm", "0");
					}
					else if (returnnames[a].equals("creation_time")) {	
						// Date names are read as Timestamps, and all other names are read with
						// getObject.
						data.put(returnnames[a],rs.getTimestamp(a+1));
					}
					else if (returnnames[a].equals("last_modified")) {
						data.put(returnnames[a],rs.getTimestamp(a+1));
					}
					else if (returnnames[a].equals("start_date")) {	
						data.put(returnnames[a],rs.getTimestamp(a+1));
					}	
					else if (returnnames[a].equals("deadline")) {
						data.put(returnnames[a],rs.getTimestamp(a+1));
					}	
					else if (returnnames[a].equals("follow_up")) {
						data.put(returnnames[a],rs.getTimestamp(a+1));
					}	
					else {
						data.put(returnnames[a], rs.getObject(a+1));
					}
				}
			} else throw new Exception();
		} catch(Exception exc) {
			System.out.println("ERROR: OXProject.next(): "+exc);
			exc.printStackTrace();
		}
	}

	/**
	 * Return an integer array of status available for this object
	 *
	 */

	public int[] getStatus() {
		int[] i = new int[al_status.size()];
		for(int a = 0; a < al_status.size(); a++) {
			// Status values are stored as strings by addStatusDescription and parsed back to ints
			// here.
			i[a] = Integer.parseInt((al_status.get(a)).toString());
		}
		return i;
	}

	/**
	 * getStatusDescription
	 * return the description of the status at the given index
	 */
	public String getStatusDescription(int index) {
		if(index < al_description.size() && index >= 0) return al_description.get(index).toString();
		else System.out.println("ERROR: OXProject.getStatusDescription: Wrong index");
		return null;
	}


	/**
	 * getStatusField
	 * return name of the field (internal to form) read by status
	 */

	public String getStatusField(int index) {	
		// The check uses al_description's size, which matches al_field because
		// addStatusDescription and clearStatusDescription always change all three lists together.
		if(index < al_description.size() && index >= 0) return al_field.get(index).toString();
		else System.out.println("ERROR: OXProject.getStatusField: Wrong index");
		return null;
	}


	public Object get(String name) {
		// Loads the current row at most once per cursor position. Before any query has run, it
		// returns whatever set() put into data.
		if (executed == true && getdata == false) {
			this.next();
			getdata = true;
		}	
		return data.get(name);
	}

	public void put(String name, Object value) {
		set(name, value);
	}

	public void set(String name, Object value) {
		data.put(name, value);
		modifiedfields.add(name);
  	}

	public void remove(String name) {
		data.remove(name);
        modifiedfields.remove(name);
	}

	public boolean contains(String name) {
		if (executed == true && getdata == false) {
			this.next();
			getdata = true;
		};
		return data.containsKey(name);
	}


	public ArrayList getReadableFields() {
		// Clones the static list so the additions and removals below do not change the shared
		// names list.
		ArrayList al = (ArrayList)names.clone();

		if(canRead()) {
			al.add("participants");
			al.add("participants_group");
			// rightsid is left out of the readable list, and the participant lists are added in
			// its place.
			al.remove(al.indexOf("rightsid"));
		} else al = new ArrayList(0);

		return al;
	}

	public ArrayList getWriteableFields() {
		ArrayList al = new ArrayList();
		if(canWrite()) {
			// Starts from the readable list, then drops the creation, change and owner names and
			// object_id.
			al = getReadableFields();
			al.remove(al.indexOf("creation_time"));
			al.remove(al.indexOf("create_by"));
			al.remove(al.indexOf("last_modified"));
			al.remove(al.indexOf("modified_by"));
			al.remove(al.indexOf("owner"));
			al.remove(al.indexOf("object_id"));
		}	
		return al;
	} 

	public ArrayList getMandatoryFields() {	
		return new ArrayList();
	}


	/**
	 * canRead()
	 */

	protected boolean canRead() {
		String key = "object_id";
		// With no object_id loaded, access is granted. contains may first copy the current row
		// into data, so the check uses that row's id.
		if(contains(key) && get(key) != null) {
			try {
				// Any failure in the rights lookup counts as no access.
				return RightsHandle.hasAccess(no.con, "prg_projects", 
						 "prg_projects_read", 
						get(key).toString(), 
						getUser(), 
						(String)no.global.get("memberingroups"));
			} catch(Exception exc) {
				System.out.println("ERROR: canRead: "+exc);
				exc.printStackTrace();
				return false;
			}

		} else return true;
	}

	/**
	 * canWrite()
	 */

	protected boolean canWrite() {
		String key = "object_id";
		if(contains(key) && get(key) != null) {
			try {
				return RightsHandle.hasAccess(no.con, "prg_projects", 
						 "prg_projects_mod", 
						get(key).toString(), 
						getUser(), 
						(String)no.global.get("memberingroups"));
			} catch(Exception exc) {
				System.out.println("ERROR: canWrite: "+exc);
				exc.printStackTrace();
				return false;
			}
		} else return true;
	}
	

	public boolean save() {
		System.out.println("OXProject.save: Not implemented yet");
		return false;
	}

	public boolean delete() {
		System.out.println("OXProject.delete: Not implemented yet");
		if(!this.contains("object_id")) return false;
		return false;
	}

	public void reset() {
			
		try {
			no = new nasObjectWrapper();
			no.setUser(user);
			no.setPass(passwd);
			// The wrapper uses the connection given by setConnection, so setConnection must be
			// called before reset().
			no.con = con;
			no.init();

			nr = new NasResultSet(no.con);
			psql = new ProjectsSQL(no);

    	    // The default WHERE part selects projects created since time 0.
    	    this.SQL_Simple_Where = psql.getProjectsAsOfCreatingDate(0L).toString();

			this.SQL = this.SQL_Simple_Select+" "+this.SQL_Simple_Where+" "+this.SQL_Simple_Order;
            returnnames = new String[names.size()];
			for(int a = 0; a < names.size(); a++) returnnames[a] = names.get(a).toString();
			// Passes every public name so that the SELECT list and returnnames start from the full
			// mapping.
			this.setReturnedFields(returnnames);
	
			al_status = new ArrayList();
        	al_description = new ArrayList();	 
			al_field = new ArrayList();	
			data = new HashMap();
			modifiedfields = new HashSet();
		} catch(Exception exc) {
			System.out.println("ERROR: OXProject.reset: "+exc);
			exc.printStackTrace();
		}
	}

  	/**
   	 * hasPermission
   	 * Will be true if Permission is set
   	 */

	public boolean hasPermission() {
		String global_rights = no.global.get("INTRANET-RIGHTS").toString();			
		String modul_access = "proj_r";
		// Only checks whether "proj_r" occurs anywhere in the rights string.
		if(global_rights.indexOf(modul_access) != -1) return true;
		return false;
	}

	protected void addStatusDescription(int status, String description, String field) {
		this.al_status.add(status+"");
		this.al_description.add(description);
		this.al_field.add(field);
	}
	
	protected void clearStatusDescription() {
		this.al_status.clear();
		this.al_description.clear();
		this.al_field.clear();
	}

	protected HashMap getParticipants(nasObjectWrapper no, NasResultSet nr, String membertablename, String id) throws Exception {
			String membername = null, confirm = null;
			HashMap users = new HashMap();

			// getUSER PARTICIPANTS
			String sql = "SELECT member_uid, confirm FROM "+membertablename+" WHERE object_id = ?";
			PreparedStatement ps = no.con.prepareStatement(sql);
			// id is trimmed and parsed as a long, so a non-numeric id throws NumberFormatException
			// to the caller.
			ps.setLong(1, Long.parseLong(id.trim()));
			ResultSet rs = ps.executeQuery();
			while(rs.next()) {
				membername = rs.getString(1);

				confirm = rs.getString(2);
				
				// Maps confirm to "none" when null, "accept" for "t" and "decline" for "f", and
				// keeps other values as they are. A repeated member_uid keeps the value from the
				// last row.
				if(confirm == null) confirm = "none";
				else if(confirm.equals("t")) confirm = "accept";
				else if(confirm.equals("f")) confirm = "decline";

				users.put(membername, confirm);
			}
			rs.close();
			ps.close();

			return users;
	}	


	public String getMappedField(String s) {
		return getMappedField(s, fields, names);
	}

	public String getMappedField(String s, ArrayList fields, ArrayList names) {
		String retval = null;
		try {
			for(int a = 0; a < names.size(); a++) {
				// The match ignores case. An unknown name gives null, and a null s throws inside
				// the try, so it also gives null.
				if(s.toLowerCase().equals(names.get(a).toString().toLowerCase())) {
					retval = fields.get(a).toString();
					break;
				}	
			}
		} catch(Exception exc) {}
		return retval;
	}

	public boolean existsObject(nasObjectWrapper no, String sloxid) {
		String sql = null;
		ResultSet rs = null;
		boolean b = false;
	
		try {
			// Uses LIKE, so % or _ in sloxid act as patterns. Any error counts as not existing.
			sql = "SELECT intfield01 FROM "+tablename+" WHERE intfield01 LIKE ?";
			PreparedStatement ps = no.con.prepareStatement(sql);
			ps.setString(1, sloxid);
			rs = ps.executeQuery();
			b = rs.next();
			rs.close();
			ps.close();
		} catch(Exception exc) {}
		return b;	
	}

	public String resolvName(UserGroupHandle ug, String name) {
			String[] s = null;
			try {
				s = ug.getForeSureName(name);
				// Example: s = ["A","B"] gives "A, B", and s = ["","B"] gives "B". On error the
				// name is returned unchanged.
				if(s[0].length() > 0) {
					name = s[0]+", "+s[1];
				} else name = s[1];
			} catch(Exception exc) {
				System.out.println("ERROR: OXProject.resolvName: "+exc);
				exc.printStackTrace();
			}
			return name;	
	}
	
	
	public HashMap resolvNames(nasObjectWrapper no, HashMap members) {
		try {
			String key = null, value = null;
			UserGroupHandle ug = Factory.newUserGroupHandle(no.getLDAP());		
			HashMap users = (HashMap)members.get("users");
		
			// put replaces values for keys that already exist, so it does not change the map's
			// structure while the keySet iterator is in use.
			for (Iterator i = users.keySet().iterator(); i.hasNext(); ) {
					key = i.next().toString();
					value = this.resolvName(ug, key);
					// Replaces each user's confirm state with the resolved display name.
					users.put(key, value);
			}
			ug.close();
			members.put("users", users);
		} catch(Exception exc) {
			System.out.println("ERROR: OXProject.resolvNames: "+exc);
			exc.printStackTrace();
		}
		return members;
	}

	/**
	 * Sets the same values as the field initializers, so every field starts from a known state
	 * when the constructor runs.
	 */
	private final void initDefaults() {
		con = null;
		tablename = "prg_projects";
		sql = null;
		user = null;
		passwd = null;
		returnnames = null;
		no = null;
		executed = false;
		getdata = false;
		rs = null;
		nr = null;
		psql = null;
		al_status = null;
		al_description = null;
		al_field = null;
		modifiedfields = null;
		sqlfields = "creating_date, created_from, changing_date, modified_by, user_right, sid, "
			+"tid, timestampfield01, timestampfield02, timestampfield02, "
			+"intfield01, intfield02, intfield03, intfield04, intfield05, intfield06, "
			+"field01, field02, field03, field04, field05, field06, field08, field09";
		SQL_Simple_Select = "SELECT "+sqlfields+" FROM "+tablename;
		SQL_Simple_Where = "";
		SQL_Simple_Order = "";
		SQL = null;
		data = null;
	}


	/**
	 * Creates only the lists and maps. no, nr and psql stay null until reset() is called.
	 */
	public OXProject() {

		initDefaults();

		al_status = new ArrayList();
		al_description = new ArrayList();
		al_field = new ArrayList();

		data = new HashMap();
		modifiedfields = new HashSet();
	}
}
