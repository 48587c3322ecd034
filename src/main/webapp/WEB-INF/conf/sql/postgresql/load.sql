			BEGIN
				IF os_pv_load_update = 1 THEN
					%load_update_statement%;
					IF FOUND THEN
						os_pv_update_count := os_pv_update_count + 1;
					ELSE
						%load_insert_statement%;
						os_pv_insert_count := os_pv_insert_count + 1;
					END IF;
				ELSE
					%load_insert_statement%;
					os_pv_insert_count := os_pv_insert_count + 1;
				END IF;
				%load_difference_update_statement_1%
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
