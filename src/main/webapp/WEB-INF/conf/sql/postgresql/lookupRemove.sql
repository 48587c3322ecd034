			IF os_pv_lookup_result%lookup_workobject_index% = 0 AND os_pv_lookup_noexist%lookup_workobject_index% = 1 THEN
				os_pv_skip := 1;
				os_pv_lookup_log := concat(%error_record_statement%);
				IF os_pv_lookup_totable%lookup_workobject_index% = 1 THEN
					%lookup_no_exist_statement%;
				END IF;
				IF os_pv_lookup_tofile%lookup_workobject_index% = 1 THEN
					%lookup_no_exist_statement_file%;
				END IF;
			END IF;
