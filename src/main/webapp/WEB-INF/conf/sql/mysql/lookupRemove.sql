			if os_pv_lookup_result%lookup_workobject_index% = 0 and os_pv_lookup_no_exist%lookup_workobject_index% = 1 then
				set os_pv_remove = 1;
				set os_pv_record = %error_record_statement%;
				%lookup_no_exist_statement_file%
				%lookup_no_exist_statement%
			end if;
