				if os_pv_error = 0 then
					set os_pv_done = 0;
					%dimension_check_statement%;
					if os_pv_done = 1 then
						%dimension_insert_statement_1%;
						if os_pv_error = 0 then
							set os_pv_dim_skey = last_insert_id();
							%dimension_insert_statement_nbt_1%;
						end if;
						set os_pv_insert_count = os_pv_insert_count + 1 - os_pv_error;
					elseif %dimension_check_nbt_expr% then
						%dimension_update_statement_nbt_2_1%;
						%dimension_update_statement_nbt_2_2%;
						%dimension_insert_statement_1%;
						if os_pv_error = 0 then
							set os_pv_dim_skey = last_insert_id();
							%dimension_insert_statement_nbt_1%;
						end if;
						set os_pv_insert_count = os_pv_insert_count + 1 - os_pv_error;
					elseif %dimension_check_other_expr% then
						%dimension_update_statement_3%;
						%dimension_update_statement_nbt_3%;
						set os_pv_update_count = os_pv_update_count + 1 - os_pv_error;
					end if;
				end if;
				if os_pv_error = 1 then
					set os_pv_error_count = os_pv_error_count + 1;
					set os_pv_error = 0;
					%load_insert_error_statement%;
					if os_pv_error = 1 then
						%load_insert_error_statement_on_exception%;
					end if;
				end if;
