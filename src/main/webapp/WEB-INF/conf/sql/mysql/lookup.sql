			open %lookup_cursor%;
			set os_pv_done = 0;
			fetch %lookup_cursor% into %lookup_record%;
			close %lookup_cursor%;
			if os_pv_done = 1 then
				set os_pv_lookup_result%lookup_workobject_index% = 0;
				set os_pv_lookup_fail_count = os_pv_lookup_fail_count + 1;
				%lookup_fail_count_statement%
%lookup_replace_statement%
			else
				set os_pv_done = 0;
				%lookup_key_convert_statement%
			end if;
