			BEGIN
				%dimension_check_statement%;
				IF NOT FOUND THEN
					%dimension_insert_statement_1%;
					%dimension_insert_statement_nbt_1%;
					os_pv_insert_count := os_pv_insert_count + 1;
				ELSIF %dimension_check_nbt_expr% THEN
					%dimension_update_statement_nbt_2_1%;
					%dimension_update_statement_nbt_2_2%;
					%dimension_insert_statement_1%;
					%dimension_insert_statement_nbt_1%;
					os_pv_insert_count := os_pv_insert_count + 1;
				ELSIF %dimension_check_other_expr% THEN
					%dimension_update_statement_3%;
					%dimension_update_statement_nbt_3%;
					os_pv_update_count := os_pv_update_count + 1;
				END IF;
			EXCEPTION WHEN OTHERS THEN
				os_pv_error_count := os_pv_error_count + 1;
				os_pv_sqlstate := SQLSTATE;
				os_pv_sqlerrm := SQLERRM;
				BEGIN
					%load_insert_error_statement%;
				EXCEPTION WHEN OTHERS THEN
					BEGIN
						%load_insert_error_statement2_on_exception%;
					EXCEPTION WHEN OTHERS THEN
						%load_insert_error_statement_on_exception%;
					END;
				END;
			END;
