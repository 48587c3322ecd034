				if os_pv_error = 0 then
%fact_get_skey_statements%
					%load_insert_statement%;
					set os_pv_insert_count = os_pv_insert_count + 1 - os_pv_error;
				end if;
				if os_pv_error = 1 then
					set os_pv_error_count = os_pv_error_count + 1;
					set os_pv_error = 0;
					%load_insert_error_statement%;
					if os_pv_error = 1 then
						%load_insert_error_statement_on_exception%;
					end if;
				end if;
