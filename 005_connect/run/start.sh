#!/usr/bin/env bash
# Starts S3Proxy (a file-system store on 127.0.0.1:19080), one KRaft Kafka broker (127.0.0.1:19092)
# and Kafka Connect standalone (REST on 127.0.0.1:19083) with the S3 sink plug-in and the three
# sample connectors s3-txt, s3-json and s3-avro, which copy the topic "orders" into S3Proxy.
# Run `mvn -pl 005_connect -am package` first. The work folder 005_connect/target/run is laid anew at
# each start: the logs, the broker's data and S3Proxy's store (s3/<bucket>/<key>). Ctrl-C stops all,
# and so does the end of any one of the three.
set -euo pipefail
cd "$(dirname "$0")/.."
RUN=$PWD/run
WORK=$PWD/target/run
KAFKA_CP=$(cat target/kafka.classpath)
LOG4J=-Dlog4j2.configurationFile=$RUN/log4j2.properties

rm -rf "$WORK"
mkdir -p "$WORK/s3"
cd "$WORK"
pids=()
# Connect stops first and is waited for, so its last offset commit still finds S3 and the broker.
trap 'kill "${pids[@]:2}" 2>/dev/null && wait "${pids[2]}" || true; kill "${pids[@]:0:2}" 2>/dev/null; wait' EXIT
trap 'exit 130' INT TERM

# wait_for NAME PORT PID: waits until process PID, which logs to NAME.log, listens on PORT.
wait_for() {
    for _ in $(seq 240); do
        if (echo > "/dev/tcp/127.0.0.1/$2") 2>/dev/null; then
            echo "$1 is up on 127.0.0.1:$2"
            return
        fi
        kill -0 "$3" 2>/dev/null || break
        sleep 0.5
    done
    echo "$1 did not start, see $WORK/$1.log" >&2
    exit 1
}

java -Xmx256m -Dlogback.configurationFile="$RUN/logback.xml" -cp "$(cat ../s3proxy.classpath)" \
    org.gaul.s3proxy.Main --properties "$RUN/s3proxy.properties" > s3proxy.log 2>&1 &
pids+=($!)

java $LOG4J -cp "$KAFKA_CP" kafka.tools.StorageTool format -c "$RUN/server.properties" \
    -t "$(java $LOG4J -cp "$KAFKA_CP" kafka.tools.StorageTool random-uuid)" > broker.log 2>&1
java -Xmx512m $LOG4J -cp "$KAFKA_CP" kafka.Kafka "$RUN/server.properties" >> broker.log 2>&1 &
pids+=($!)
wait_for s3proxy 19080 "${pids[0]}"
wait_for broker 19092 "${pids[1]}"
java $LOG4J -cp "$KAFKA_CP" org.apache.kafka.tools.TopicCommand --bootstrap-server 127.0.0.1:19092 \
    --create --if-not-exists --topic orders --partitions 1 --replication-factor 1 >> broker.log 2>&1

java -Xmx512m $LOG4J -cp "$KAFKA_CP" org.apache.kafka.connect.cli.ConnectStandalone \
    "$RUN/worker.properties" "$RUN/s3-txt.properties" "$RUN/s3-json.properties" "$RUN/s3-avro.properties" \
    > connect.log 2>&1 &
pids+=($!)
wait_for connect 19083 "${pids[2]}"
echo "ready: produce to the topic orders on 127.0.0.1:19092; objects appear under $WORK/s3"
wait -n || true
echo "a process ended (see the logs in $WORK), stopping the others" >&2
exit 1
