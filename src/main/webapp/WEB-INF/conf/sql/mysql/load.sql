				if os_pv_error = 0 then
					%load_insert_statement%;
					if os_pv_error = 1 and os_pv_errno = 1062 and os_pv_load_update = 1 then
						set os_pv_error = 0;
						%load_update_statement%;
						set os_pv_update_count = os_pv_update_count + 1 - os_pv_error;
					else
						set os_pv_insert_count = os_pv_insert_count + 1 - os_pv_error;
					end if;
					%load_difference_update_statement_1%
				end if;
				if os_pv_error = 1 then
					set os_pv_error_count = os_pv_error_count + 1;
					set os_pv_error = 0;
					%load_insert_error_statement%;
					if os_pv_error = 1 then
						%load_insert_error_statement_on_exception%;
					end if;
				end if;
