			-- lookup %lookup_workobject_index%
			OPEN %lookup_cursor%;
			FETCH %lookup_cursor% INTO %lookup_record%;
			IF FOUND THEN
				IF %lookup_key_convert% = 1 THEN
					%lookup_key_convert_statement%
				END IF;
			ELSE
				os_pv_lookup_result%lookup_workobject_index% := 0;
				os_pv_lookup_fail := os_pv_lookup_fail + 1;
				%lookup_fail_count_statement%
%lookup_replace_statement%
			END IF;
			CLOSE %lookup_cursor%;
