-- ETL procedure %procedure_name% of job %JobId%: registProcedure runs this file from the second line on.
CREATE OR REPLACE PROCEDURE %procedure_name%(p_process_date varchar, INOUT p_result integer) LANGUAGE plpgsql AS '
DECLARE
	os_pv_rec record;
	os_pv_dimension record;
	os_pv_dimension_skey bigint;
	os_pv_fact_date date;
%tranform_fix_declare%%lookup_remove_totable_declares%%lookup_remove_tofile_declares%%lookup_noexist_declares%%lookup_result_declares%%lookup_fail_count_declares%%lookup_cursor_declares%%fact_declares%	os_pv_lookup integer := %lookup%;
	os_pv_max_error integer := %max_error%;
	os_pv_stop_flg integer := %stop_flg%;
	os_pv_commit_count integer := %commit_count%;
	os_pv_load_truncate integer := %load_truncate%;
	os_pv_load_update integer := %load_update%;
	os_pv_check_count integer := %sequence_step%;
	os_pv_start_time timestamp := clock_timestamp();
	os_pv_read_count integer := 0;
	os_pv_insert_count integer := 0;
	os_pv_update_count integer := 0;
	os_pv_error_count integer := 0;
	os_pv_uncommitted integer := 0;
	os_pv_status integer := 0;
	os_pv_skip integer;
	os_pv_sqlstate varchar(5);
	os_pv_sqlerrm text;
	os_pv_lookup_log text;
BEGIN
	IF os_pv_check_count > 0 THEN
		BEGIN
			PERFORM setval(''%sequence_name%'', 0);
		EXCEPTION WHEN undefined_table THEN
			os_pv_check_count := 0;
		END;
	END IF;
	IF os_pv_load_truncate = 1 THEN
%load_truncate_statements%
	END IF;
%create_temp_tables%
	FOR os_pv_rec IN %extract_select_statement% LOOP
		os_pv_read_count := os_pv_read_count + 1;
		os_pv_skip := 0;
%transform_db_statements%
		IF os_pv_lookup = 1 THEN
%lookup_result_init_statements%
%lookup_statements%
%lookup_remove_statements%
		END IF;
		IF os_pv_skip = 0 THEN
%load_statements%
		END IF;
		IF os_pv_check_count > 0 AND mod(os_pv_read_count, os_pv_check_count) = 0 THEN
			PERFORM setval(''%sequence_name%'', os_pv_read_count);
		END IF;
		IF os_pv_max_error >= 0 AND os_pv_error_count > os_pv_max_error THEN
			os_pv_status := 1;
			IF os_pv_stop_flg = 1 THEN
				EXIT;
			END IF;
		END IF;
		os_pv_uncommitted := os_pv_uncommitted + 1;
		IF os_pv_commit_count > 0 AND os_pv_uncommitted >= os_pv_commit_count THEN
			COMMIT;
			os_pv_uncommitted := 0;
		END IF;
	END LOOP;
%load_difference_update_statement_2%
	INSERT INTO os_t_prcdr_log (job_id, procedure_name, process_date, start_time, end_time, status,
		read_count, insert_count, update_count, error_count, lookup_fail_count)
		VALUES (''%JobId%'', ''%procedure_name%'', p_process_date, os_pv_start_time, clock_timestamp(), os_pv_status,
		os_pv_read_count, os_pv_insert_count, os_pv_update_count, os_pv_error_count, os_pv_lookup_fail);
	p_result := os_pv_status;
END;
';
