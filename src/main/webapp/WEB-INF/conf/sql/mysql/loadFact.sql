				if os_pv_error = 0 then
%fact_get_skey_statements%
					%load_insert_statement%;
				end if;
				if os_pv_error = 0 then
					set os_pv_load_count = os_pv_load_count + 1;
				else
					set os_pv_error_count = os_pv_error_count + 1;
					set os_pv_error = 0;
					%load_insert_error_statement%;
					if os_pv_error = 1 then
						%load_insert_error_statement_on_exception%;
					end if;
				end if;
